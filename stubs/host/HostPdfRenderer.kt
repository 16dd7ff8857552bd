/*
 * Stand-in for the platform's PdfRenderer on this host (Robolectric), whose own renderer opens no
 * file: a Robolectric shadow, registered in robolectric.properties, that hands parsing, page sizes
 * and page text on to PDFBox. Pages render as plain white. A file that is not a PDF throws
 * IOException and a password-protected one SecurityException, as on a device.
 */
package host

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.graphics.pdf.content.PdfPageTextContent
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.util.logging.Level
import java.util.logging.Logger
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.text.PDFTextStripper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** PDFBox's own notes (font substitutions and caches) are kept out of the app's output. */
private val PDFBOX_LOG: Logger = Logger.getLogger("org.apache.pdfbox")

@Implements(PdfRenderer::class)
class HostPdfRenderer {
  @RealObject private lateinit var real: PdfRenderer
  private lateinit var input: ParcelFileDescriptor
  internal lateinit var document: PDDocument

  @Implementation
  protected fun __constructor__(input: ParcelFileDescriptor) {
    PDFBOX_LOG.level = Level.SEVERE
    this.input = input
    val stream = FileInputStream(input.fileDescriptor)
    stream.channel.position(0)
    document = try {
      Loader.loadPDF(stream.readBytes())
    } catch (e: InvalidPasswordException) {
      throw SecurityException("cannot create document: password protected", e)
    } catch (e: IOException) {
      throw IOException("file not in PDF format or corrupted", e)
    }
  }

  @Implementation
  protected fun getPageCount(): Int = document.numberOfPages

  @Implementation
  protected fun openPage(index: Int): PdfRenderer.Page {
    if (index !in 0 until document.numberOfPages) throw IllegalArgumentException("Invalid page index")
    return ReflectionHelpers.callConstructor(
      PdfRenderer.Page::class.java,
      ClassParameter.from(PdfRenderer::class.java, real),
      ClassParameter.from(Int::class.javaPrimitiveType, index),
    )
  }

  @Implementation
  protected fun close() {
    document.close()
    input.close()
  }
}

@Implements(PdfRenderer.Page::class)
class HostPdfPage {
  private lateinit var renderer: HostPdfRenderer
  private var index = 0

  @Implementation
  protected fun __constructor__(renderer: PdfRenderer, index: Int) {
    this.renderer = Shadow.extract(renderer)
    this.index = index
  }

  private val box get() = renderer.document.getPage(index).cropBox

  @Implementation
  protected fun getIndex(): Int = index

  @Implementation
  protected fun getWidth(): Int = box.width.toInt()

  @Implementation
  protected fun getHeight(): Int = box.height.toInt()

  @Implementation
  protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) =
    destination.eraseColor(Color.WHITE)

  @Implementation
  protected fun getTextContents(): List<PdfPageTextContent> {
    val stripper = PDFTextStripper().apply { startPage = index + 1; endPage = index + 1 }
    return listOf(PdfPageTextContent(stripper.getText(renderer.document)))
  }

  @Implementation
  protected fun close() = Unit
}
