// Stand-in (stubs/) support: a minimal PDF writer for the API replacement's labels and the PdfDocument shadow.
package stubs

import java.io.ByteArrayOutputStream

/**
 * Part of the stubs/ stand-ins: writes a minimal valid PDF (catalog, page tree, one content stream per
 * page, cross-reference table) for the Ozon API replacement's labels and the PdfDocument shadow.
 */
internal class MiniPdf {
    private val objects = mutableListOf<ByteArray>(ByteArray(0), ByteArray(0))
    private val pages = mutableListOf<Int>()

    fun add(body: String): Int = add(body.latin1())

    fun stream(dictionary: String, data: ByteArray): Int =
        add("<< $dictionary /Length ${data.size} >>\nstream\n".latin1() + data + "\nendstream".latin1())

    fun page(width: Int, height: Int, resources: String, content: String) {
        val contents = stream("", content.latin1())
        pages += add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Resources $resources /Contents $contents 0 R >>")
    }

    fun toByteArray(): ByteArray {
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>".latin1()
        objects[1] = "<< /Type /Pages /Kids [${pages.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size} >>".latin1()
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.4\n".latin1())
        val offsets = objects.mapIndexed { index, body ->
            out.size().also {
                out.write("${index + 1} 0 obj\n".latin1())
                out.write(body)
                out.write("\nendobj\n".latin1())
            }
        }
        val xref = out.size()
        out.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n".latin1())
        offsets.forEach { out.write("%010d 00000 n \n".format(it).latin1()) }
        out.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".latin1())
        return out.toByteArray()
    }

    private fun add(body: ByteArray): Int {
        objects += body
        return objects.size
    }

    private fun String.latin1() = toByteArray(Charsets.ISO_8859_1)
}
