/*
 * Robolectric tests for the PdfProbeModule bridge and the vp3 page list it reads. The pdf helper
 * builds test files with PDFBox, one 600 by 800 point page per line, so each first page has an
 * aspect of 600 / 800 = 0.75. probe and readTextPages scan a list of candidate paths in order.
 * goToPage and renderedFirstPageAspect are called with the id of the viewport that holds the page
 * list.
 */
package com.veltelor.bridge

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.veltelor.pasao.MainActivity
import com.veltelor.pasao.StartRunner
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import unnamed.vp3

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class PdfProbeModuleTest {
  private lateinit var activity: MainActivity

  @Before
  fun start() {
    activity = StartRunner.launch().get()
  }

  private fun call(function: String, vararg args: Any?) = StartRunner.call(activity, "PdfProbeModule", function, *args)

  @Test
  fun probeFindsTheFirstReadablePdfAndReadsItsText() {
    val text = File(activity.cacheDir, "a.txt").apply { writeText("not a pdf") }
    val pdf = pdf("a.pdf", "The first page holds this readable line of text.", "Page two")
    // Because of the user password, probe passes over this file as locked rather than reading it.
    val locked = pdf("locked.pdf", "Secret") { it.protect(StandardProtectionPolicy("owner", "user", AccessPermission())) }
    // probe skips the missing path, the text file and the locked file, and answers with the first
    // readable PDF: 2 pages, aspect 0.75.
    assertEquals(mapOf("status" to "ready", "path" to pdf.path, "pages" to 2, "firstPageAspect" to 0.75),
      call("probe", listOf("/missing.pdf", text.path, locked.path, pdf.path)).value)
    // With no readable PDF, a locked candidate gives locked; with none at all, the answer is
    // invalid.
    assertEquals(mapOf("status" to "locked"), call("probe", listOf(text.path, locked.path)).value)
    assertEquals(mapOf("status" to "invalid"), call("probe", listOf("/missing.pdf", text.path)).value)
    // readTextPages also passes over the text file and returns one string per page of the PDF.
    assertEquals(listOf("The first page holds this readable line of text.", "Page two"), call("readTextPages", listOf(text.path, pdf.path)).value)
    // Two pages of very short text give null instead of the words.
    assertEquals(null, call("readTextPages", listOf(pdf("short.pdf", "Hi", "Yo").path)).value)
  }

  @Test
  fun pageListLoadedFromAPdfGoesToItsPages() {
    val viewport = FrameLayout(activity).apply { id = 56 }
    // Loaded from the two-line PDF, the list holds 2 pages.
    viewport.addView(vp3(activity).apply { load(pdf("b.pdf", "One", "Two")) }, ViewGroup.LayoutParams(400, 800))
    activity.rootView.addView(viewport, 400, 800)
    shadowOf(Looper.getMainLooper()).idle()
    // Page indexes start at 0, so with 2 pages index 1 is accepted and 5 is refused.
    assertEquals(true, call("goToPage", 56, 1).value)
    assertEquals(false, call("goToPage", 56, 5).value)
    // The rendered aspect matches the PDF page: 600 / 800.
    assertEquals(0.75, call("renderedFirstPageAspect", 56).value)
  }

  @Test
  fun goToPageAndAspectReadThePageList() {
    val viewport = FrameLayout(activity).apply { id = 55 }
    val pages = vp3(activity)
    viewport.addView(pages, ViewGroup.LayoutParams(400, 800))
    activity.rootView.addView(viewport, 400, 800)
    // With no adapter set yet, goToPage returns false.
    assertEquals(false, call("goToPage", 55, 1).value)
    val images = List(3) { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888) }
    pages.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      override fun getItemCount() = images.size
      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(ImageView(parent.context)) {}
      override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        (holder.itemView as ImageView).setImageDrawable(BitmapDrawable(activity.resources, images[position]))
    }
    pages.B = true
    shadowOf(Looper.getMainLooper()).idle()
    // Three bitmaps give indexes 0 to 2, so 3 is refused and 2 is accepted.
    assertEquals(false, call("goToPage", 55, 3).value)
    assertEquals(true, call("goToPage", 55, 2).value)
    // The aspect is width over height of the first rendered image: 200 / 100 = 2.0.
    assertEquals(2.0, call("renderedFirstPageAspect", 55).value)
  }

  /** A PDF of 600 by 800 point pages, one line of [lines] on each. */
  private fun pdf(name: String, vararg lines: String, finish: (PDDocument) -> Unit = {}): File {
    val file = File(activity.cacheDir, name)
    PDDocument().use { document ->
      for (line in lines) {
        val page = PDPage(PDRectangle(600f, 800f)).also(document::addPage)
        PDPageContentStream(document, page).use {
          it.beginText()
          it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 18f)
          // PDF coordinates start at the bottom left, so 700 places the line near the top of the
          // 800-point page.
          it.newLineAtOffset(50f, 700f)
          it.showText(line)
          it.endText()
        }
      }
      // finish runs before save, so protection set there is written into the file.
      finish(document)
      document.save(file)
    }
    return file
  }
}
