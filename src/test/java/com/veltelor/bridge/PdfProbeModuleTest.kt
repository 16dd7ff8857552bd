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
  fun probeAndTextReadingReachThePlatformRenderer() {
    val pdf = File(activity.cacheDir, "a.pdf").apply { writeText(MINIMAL_PDF) }
    // This host cannot hand PdfRenderer a file descriptor, so opening the document fails there.
    assertEquals("ERR_UNEXPECTED", call("probe", listOf("/missing.pdf", pdf.path)).error?.code)
    assertEquals(null, call("readTextPages", listOf(pdf.path)).value)
    assertEquals(mapOf("status" to "invalid"), call("probe", listOf("/missing.pdf")).value)
  }

  @Test
  fun goToPageAndAspectReadThePageList() {
    val viewport = FrameLayout(activity).apply { id = 55 }
    val pages = vp3(activity)
    viewport.addView(pages, ViewGroup.LayoutParams(400, 800))
    activity.rootView.addView(viewport, 400, 800)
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
    assertEquals(false, call("goToPage", 55, 3).value)
    assertEquals(true, call("goToPage", 55, 2).value)
    assertEquals(2.0, call("renderedFirstPageAspect", 55).value)
  }

  companion object {
    const val MINIMAL_PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
      "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
      "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
  }
}
