// Stand-in (stubs/) for the host: Robolectric's PdfDocument has no native part, this shadow writes the PDF.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the host: Robolectric 4.18.1 has no native PDF, so android.graphics.pdf.PdfDocument
 * fails there. This shadow (registered in src/test/resources/robolectric.properties) draws each page on
 * a bitmap at [SCALE] pixels per point and writes a valid PDF of the pages' sizes holding the drawings
 * as images.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Drawn(val info: PdfDocument.PageInfo, val bitmap: Bitmap)

    private val pages = mutableListOf<Drawn>()
    private var current: Drawn? = null
    private var closed = false

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        current = Drawn(info, bitmap)
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages += checkNotNull(current) { "no page started" }
        current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        val pdf = MiniPdf()
        pages.forEach { page ->
            val width = page.bitmap.width
            val height = page.bitmap.height
            val pixels = IntArray(width * height).also { page.bitmap.getPixels(it, 0, width, 0, 0, width, height) }
            val rgb = ByteArrayOutputStream()
            DeflaterOutputStream(rgb).use { deflate ->
                pixels.forEach { deflate.write(Color.red(it)); deflate.write(Color.green(it)); deflate.write(Color.blue(it)) }
            }
            val image = pdf.stream(
                "/Type /XObject /Subtype /Image /Width $width /Height $height /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode",
                rgb.toByteArray(),
            )
            val w = page.info.pageWidth
            val h = page.info.pageHeight
            pdf.page(w, h, "<< /XObject << /Im0 $image 0 R >> >>", "q $w 0 0 $h 0 0 cm /Im0 Do Q")
        }
        out.write(pdf.toByteArray())
    }

    @Implementation
    protected fun close() {
        closed = true
    }

    companion object {
        const val SCALE = 4
    }
}
