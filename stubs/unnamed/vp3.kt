/*
 * Stand-in for the PDF viewer library's page list (outside code that no registry serves): a
 * RecyclerView that shows each page of a PDF file as an ImageView, rendered with PdfRenderer. B is
 * true once a document is loaded. The LinearLayoutManager fields its build exposes to
 * PdfProbeModule are in stubs/com/veltelor/bridge/PdfPageListMembers.kt.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

class vp3(context: Context) : RecyclerView(context) {
  @JvmField var B = false

  init {
    layoutManager = LinearLayoutManager(context)
  }

  /** Renders every page of [file] to a bitmap and shows them in order. */
  fun load(file: File) {
    val pages = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
      PdfRenderer(descriptor).use { renderer ->
        List(renderer.pageCount) { index ->
          renderer.openPage(index).use { page ->
            Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also {
              it.eraseColor(Color.WHITE)
              page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
          }
        }
      }
    }
    adapter = object : Adapter<ViewHolder>() {
      override fun getItemCount() = pages.size
      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        object : ViewHolder(ImageView(parent.context).apply { adjustViewBounds = true }) {}
      override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        (holder.itemView as ImageView).setImageBitmap(pages[position])
    }
    B = true
  }
}
