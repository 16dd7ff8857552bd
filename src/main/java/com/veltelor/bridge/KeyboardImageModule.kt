/*
 * Takes rich content that a keyboard commits into attached EditText views, copies each image URI
 * into the app cache, and reports the result to JS. attach and detach run on the main queue and
 * install or remove the shared listener; the listener opens the streams on the thread that
 * delivers the content, then hands them to a single background thread. copy writes each stream to
 * a temp file, checks that it decodes as an image, and emits a success or error event. The
 * volatile destroyed flag is checked at each stage so that work stops after OnDestroy.
 */
package com.veltelor.bridge

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnReceiveContentListener
import androidx.core.view.ViewCompat
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Gives GIF/image keyboards a content-URI receiver on an EditText. JS supplies
 * the native view tag; copied temporary files are emitted through the module's
 * onKeyboardImage event. Attached views are held weakly.
 */
class KeyboardImageModule : Module() {
    /**
     * Stream is null when the resolver could not open the URI, and copy reports that case as an
     * error event.
     */
    private data class PendingKeyboardImage(
        val mimeType: String,
        val stream: InputStream?
    )
    /**
     * Having one thread means copies run one at a time, in the order they were queued.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The map holds keys weakly, so a view can drop out of the set without detach. The map is not
     * thread-safe, so every access is wrapped in synchronized.
     */
    private val attachedViews: MutableSet<EditText> =
        Collections.newSetFromMap(WeakHashMap())
    /**
     * Written by OnDestroy and read by the listener and the io thread.
     */
    @Volatile
    private var destroyed = false

    /**
     * The listener returns the content it does not handle, so the platform can still insert it as
     * text. After destroy, it passes everything through.
     */
    private val listener = OnReceiveContentListener { view, content ->
        if (destroyed) return@OnReceiveContentListener content

        // partition yields null for an empty side. If every item is an image, toKeyboard is null
        // and the content counts as fully consumed.
        val (toImages, toKeyboard) = content.partition { item ->
            val uri = item.uri
            uri != null && isImage(view.context, uri, content)
        }

        toImages?.let { accepted ->
            val viewTag = view.id
            val clip = accepted.clip
            val resolver = view.context.contentResolver
            val context = view.context.applicationContext
            val pending = ArrayList<PendingKeyboardImage>()
            for (index in 0 until clip.itemCount) {
                val uri = clip.getItemAt(index).uri ?: continue
                // If the resolver throws or has no type, the item is labelled image/png.
                val mimeType = runCatching { resolver.getType(uri) }
                    .getOrNull() ?: "image/png"
                val stream = runCatching { resolver.openInputStream(uri) }
                    .getOrNull()
                val item = PendingKeyboardImage(mimeType, stream)
                pending.add(item)
            }
            if (pending.isNotEmpty()) {
                try {
                    // execute can throw RejectedExecutionException once shutdown has run. The
                    // catch closes the already opened streams so they do not leak.
                    io.execute {
                        for (image in pending) {
                            copy(context, image, viewTag)
                        }
                    }
                } catch (_: RuntimeException) {
                    pending.forEach { runCatching { it.stream?.close() } }
                }
            }
        }

        toKeyboard
    }

    override fun definition() = ModuleDefinition {
        Name("KeyboardImageModule")
        Events("onKeyboardImage")

        // Resolves to false if the module is destroyed or the tag does not resolve to an EditText.
        AsyncFunction("attach") { viewTag: Int ->
            if (destroyed) return@AsyncFunction false
            val view = appContext.findView<EditText>(viewTag) ?: return@AsyncFunction false
            synchronized(attachedViews) { attachedViews.add(view) }
            ViewCompat.setOnReceiveContentListener(view, MIME_TYPES, listener)
            // Restarting input makes a focused keyboard see the new accepted MIME types.
            restartInput(view)
            true
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("detach") { viewTag: Int ->
            val view = appContext.findView<EditText>(viewTag) ?: return@AsyncFunction
            synchronized(attachedViews) { attachedViews.remove(view) }
            ViewCompat.setOnReceiveContentListener(view, null, null)
            restartInput(view)
        }.runOnQueue(Queues.MAIN)

        OnDestroy {
            destroyed = true
            val views: List<EditText>
            synchronized(attachedViews) {
                views = attachedViews.toList()
                attachedViews.clear()
            }
            // The listener is removed directly on the main thread; from any other thread the
            // removal is posted to the view.
            val mainThread = Looper.myLooper() == Looper.getMainLooper()
            views.forEach { view ->
                try {
                    if (mainThread) {
                        ViewCompat.setOnReceiveContentListener(view, null, null)
                    } else {
                        view.post {
                            try {
                                ViewCompat.setOnReceiveContentListener(view, null, null)
                            } catch (_: Throwable) {
                            }
                        }
                    }
                } catch (_: Throwable) {
                }
            }
            // shutdown lets queued copies run, so each closes its stream at the destroyed check;
            // the running one also stops at its next destroyed check.
            io.shutdown()
        }
    }

    private fun copy(
        context: Context,
        item: PendingKeyboardImage,
        viewTag: Int
    ) {
        if (destroyed) {
            runCatching { item.stream?.close() }
            return
        }
        var cacheFile: File? = null
        try {
            val source = item.stream ?: throw IllegalStateException("unreadable")
            val mimeType = item.mimeType
            // For example, image/gif maps to gif. An unknown type, or an extension left with no
            // letters or digits, becomes png.
            val extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType).orEmpty()
                .filter { it.isLetterOrDigit() }
                .ifEmpty { "png" }
            val cacheDir = File(context.cacheDir, "keyboard-images")
            cacheDir.mkdirs()
            // Pruning happens before the new file is created, so the file just written is never
            // removed in this pass.
            pruneCache(cacheDir)
            val file = File.createTempFile("keyboard-", ".$extension", cacheDir)
            cacheFile = file
            var copied = 0L
            source.use {
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // The destroyed flag is checked once per 64 KiB chunk, so teardown
                        // interrupts a long copy between reads.
                        if (destroyed) throw IllegalStateException("destroyed")
                        val read = source.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The limit is checked before writing, so the file never holds more than
                        // MAX_BYTES, which is 26,214,400 bytes.
                        if (copied > MAX_BYTES) error("too large")
                        output.write(buffer, 0, read)
                    }
                }
            }
            if (copied <= 0L) error("empty")

            // With inJustDecodeBounds set, only the header is read, so no pixels are allocated. A
            // file that cannot be decoded leaves non-positive sizes and is rejected.
            val dimensions = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(file.path, dimensions)
            if (dimensions.outWidth <= 0 || dimensions.outHeight <= 0) {
                error("invalid image")
            }
            if (destroyed) return

            // A failure in sendEvent is swallowed and the cached file is kept.
            runCatching {
                sendEvent(
                    "onKeyboardImage",
                    mapOf(
                        "viewTag" to viewTag,
                        "uri" to Uri.fromFile(file).toString(),
                        "name" to file.name,
                        "mimeType" to mimeType,
                        "size" to file.length().toDouble(),
                        "width" to dimensions.outWidth,
                        "height" to dimensions.outHeight
                    )
                )
            }
        } catch (_: Exception) {
            // Any failure closes the stream, deletes the partial file, and reports an error unless
            // teardown has started.
            runCatching { item.stream?.close() }
            cacheFile?.delete()
            if (!destroyed) {
                runCatching {
                    sendEvent(
                        "onKeyboardImage",
                        mapOf(
                            "viewTag" to viewTag,
                            "error" to "That image could not be read."
                        )
                    )
                }
            }
        }
    }

    private fun isImage(
        context: Context,
        uri: Uri,
        content: ContentInfoCompat
    ): Boolean {
        // A type from the resolver decides the result on its own. The clip description, which
        // covers the whole clip rather than this URI, is used only when the resolver returns null.
        context.contentResolver.getType(uri)?.let { return it.startsWith("image/") }
        val description = content.clip.description
        for (index in 0 until description.mimeTypeCount) {
            if (description.getMimeType(index).startsWith("image/")) return true
        }
        return false
    }

    /**
     * Files are sorted newest first. For example, with 40 files, indices 32 to 39 (the eight
     * oldest) are deleted, along with any file older than CACHE_TTL_MS.
     */
    private fun pruneCache(directory: File) {
        val now = System.currentTimeMillis()
        directory.listFiles().orEmpty()
            .filter { it.isFile }
            .sortedByDescending { it.lastModified() }
            .forEachIndexed { index, file ->
                if (
                    index >= MAX_CACHED_IMAGES ||
                    now - file.lastModified() > CACHE_TTL_MS
                ) {
                    file.delete()
                }
            }
    }

    private fun restartInput(view: View) {
        // Only a focused view has an input connection to restart.
        if (!view.hasFocus()) return
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager
        manager?.restartInput(view)
    }

    private companion object {
        val MIME_TYPES = arrayOf("image/*")
        /**
         * 25 MiB per image.
         */
        const val MAX_BYTES = 25L * 1024L * 1024L
        /**
         * 24 hours in milliseconds.
         */
        const val CACHE_TTL_MS = 24L * 60L * 60L * 1000L
        const val MAX_CACHED_IMAGES = 32
    }
}
