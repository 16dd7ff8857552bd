/*
 * Exposes an Expo native module that inspects PDF files on disk with Android's PdfRenderer and
 * steers an on-screen page list. probe and readTextPages both walk a caller-supplied list of paths
 * in order, capped at eight, and answer from the first file that qualifies. goToPage and
 * renderedFirstPageAspect run on the main queue and reach a vp3 found as the first child of the
 * view whose tag the caller passes.
 */
package com.veltelor.bridge

import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import unnamed.vp3

class PdfProbeModule : Module() {
    /**
     * Ready holds the page count and the first page's width-to-height ratio, or null when that
     * height is not positive. Locked means opening threw SecurityException, and Invalid covers
     * zero pages and every other exception.
     */
    sealed interface Probe {
        data class Ready(val pages: Int, val firstPageAspect: Double?) : Probe
        data object Locked : Probe
        data object Invalid : Probe
    }

    /**
     * The renderer and the first page are both opened with use, so they close even when reading
     * fails. For example, a 600 by 800 first page gives an aspect of 0.75. The SecurityException
     * catch has to come before the Exception catch, because it is a subclass.
     */
    private fun open(file: File): Probe = try {
        openRenderer(file).use { document ->
            if (document.pageCount <= 0) {
                Probe.Invalid
            } else {
                document.openPage(0).use { firstPage ->
                    Probe.Ready(
                        document.pageCount,
                        firstPage.height.takeIf { it > 0 }?.let { height ->
                            firstPage.width.toDouble() / height
                        },
                    )
                }
            }
        }
    } catch (_: SecurityException) {
        Probe.Locked
    } catch (_: Exception) {
        Probe.Invalid
    }

    /**
     * The descriptor is closed here only when the PdfRenderer constructor throws, and the error is
     * then rethrown. On success the descriptor belongs to the returned renderer, which the caller
     * closes.
     */
    private fun openRenderer(file: File): PdfRenderer {
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        return try {
            PdfRenderer(descriptor)
        } catch (throwable: Throwable) {
            runCatching { descriptor.close() }
            throw throwable
        }
    }

    // Returns the trimmed text of every page, or null when the document exceeds the page or
    // character limits or no page holds enough letters and digits to count as readable.
    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    private fun readTextPages(file: File): List<String>? {
        // total counts the characters of pages already finished, so the limit applies across the
        // whole document. For example, with total at 39,990 and an empty page so far, a
        // 10-character block gives 39,990 + 10 + 1 = 40,001 and aborts.
        var total = 0
        var readablePages = 0
        val pages = openRenderer(file).use { document ->
            val pageCount = document.pageCount
            // Returning from inside use still closes the renderer, because use and buildList are
            // inline.
            if (pageCount !in 1..MAX_TEXT_PAGES) return null
            buildList(document.pageCount) {
                repeat(pageCount) { index ->
                    val pageText = document.openPage(index).use { page ->
                        buildString {
                            for (content in page.textContents) {
                                val block = content.text.trim()
                                if (block.isEmpty()) continue
                                if (length + total + block.length + 1 > MAX_DOCUMENT_TEXT_CHARS) return null
                                if (isNotEmpty()) append('\n')
                                append(block)
                            }
                        }
                    }
                    // A page counts as readable with 25 or more letters or digits, and a single
                    // such page is enough for the whole list to be returned.
                    if (pageText.count(Char::isLetterOrDigit) >= 25) readablePages += 1
                    add(pageText)
                    total += pageText.length
                }
            }
        }
        return if (readablePages == 0) null else pages
    }

    private fun Int.rendererInViewport(): vp3? =
        appContext.findView<ViewGroup>(this)?.getChildAt(0) as? vp3

    override fun definition() = ModuleDefinition {
        Name("PdfProbeModule")

        AsyncFunction("goToPage") { tag: Int, pageIndex: Int ->
            val rendererView = tag.rendererInViewport()
            val layout = rendererView?.layoutManager as? LinearLayoutManager
            // Gives false without touching the view when the lookup fails, the layout manager
            // isn't linear, or B is false.
            if (rendererView == null || !rendererView.B || layout == null) return@AsyncFunction false
            // A missing adapter counts as zero pages, so every index is rejected.
            val count = rendererView.adapter?.itemCount ?: 0
            if (pageIndex !in 0 until count) return@AsyncFunction false
            // Jump straight to the page, dropping any pending saved position, then force a
            // layout pass once the view has a size.
            rendererView.stopScroll()
            layout.mPendingScrollPosition = pageIndex
            layout.mPendingScrollPositionOffset = 0
            layout.mPendingSavedState?.mAnchorPosition = RecyclerView.NO_POSITION
            layout.requestLayout()
            // Deferred to a later main-thread message. It re-measures at the view's current exact
            // size and re-lays it out in place, but only if a layout is still pending and the view
            // has a nonzero size.
            rendererView.post {
                if (
                    rendererView.B && rendererView.isLayoutRequested &&
                    rendererView.width > 0 && rendererView.height > 0
                ) {
                    rendererView.measure(
                        View.MeasureSpec.makeMeasureSpec(rendererView.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(rendererView.height, View.MeasureSpec.EXACTLY),
                    )
                    rendererView.layout(rendererView.left, rendererView.top, rendererView.right, rendererView.bottom)
                }
            }
            true
        }.runOnQueue(Queues.MAIN)

        // Returns null when q(0) isn't an ImageView, the view has no drawable, or either intrinsic
        // dimension is zero or negative.
        AsyncFunction("renderedFirstPageAspect") { tag: Int ->
            val image = tag.rendererInViewport()?.layoutManager?.findViewByPosition(0) as? ImageView
            val drawable = image?.drawable
            drawable?.intrinsicWidth?.takeIf { it > 0 }?.let { width ->
                drawable.intrinsicHeight.takeIf { it > 0 }?.let { height -> width.toDouble() / height }
            }
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("probe") { paths: List<String> ->
            var sawLockedCandidate = false
            // take runs before the isFile check, so paths that are not files still use up one of
            // the eight slots.
            paths.asSequence().take(MAX_PROBE_CANDIDATES).forEach { path ->
                val file = File(path)
                if (file.isFile) when (val result = open(file)) {
                    is Probe.Ready -> return@AsyncFunction mapOf(
                        "status" to "ready",
                        "path" to path,
                        "pages" to result.pages,
                        "firstPageAspect" to result.firstPageAspect,
                    )
                    // Locked does not stop the loop, so a later Ready file still wins.
                    Probe.Locked -> sawLockedCandidate = true
                    Probe.Invalid -> Unit
                }
            }
            mapOf(
                "status" to if (sawLockedCandidate) "locked" else "invalid",
            )
        }.runOnQueue(Queues.DEFAULT)

        // Page text extraction needs API 35; older devices get null.
        AsyncFunction("readTextPages") lambda@{ paths: List<String> ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return@lambda null
            // Files that are empty or larger than 16 MiB are skipped. Any exception from
            // readTextPages becomes null, so the next candidate is tried. The result is null when
            // no file yields pages.
            paths.asSequence()
                .take(MAX_PROBE_CANDIDATES)
                .map(::File)
                .filter { file -> file.isFile && file.length() in 1..MAX_TEXT_DOCUMENT_BYTES }
                .firstNotNullOfOrNull { file ->
                    runCatching {
                        readTextPages(file)
                    }.getOrNull()
                }
        }.runOnQueue(Queues.DEFAULT)
    }

    /**
     * These limits bound the work per call: candidate paths, pages read for text, total extracted
     * characters, and file size in bytes.
     */
    companion object {
        private const val MAX_PROBE_CANDIDATES = 8
        private const val MAX_TEXT_PAGES = 32
        private const val MAX_DOCUMENT_TEXT_CHARS = 40_000
        private const val MAX_TEXT_DOCUMENT_BYTES = 16L * 1024L * 1024L
    }
}
