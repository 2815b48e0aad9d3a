package ru.bratador.ozonfbs

import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** The codes printed on the sample label of a training posting. */
object DemoLabelCode {
    /** Only the training postings get a sample label. */
    fun payload(id: String): String {
        require(DemoData.postings().any { it.postingNumber == id }) { "Образец этикетки есть только у учебных заказов." }
        return "SAMPLE:$id"
    }

    /** QR modules, one string of '1' (dark) and '0' per row. */
    fun rows(id: String): List<String> {
        val matrix = Encoder.encode(payload(id), ErrorCorrectionLevel.M).matrix
        return List(matrix.height) { y ->
            buildString { repeat(matrix.width) { x -> append(if (matrix.get(x, y).toInt() == 1) '1' else '0') } }
        }
    }

    /** Code 128 bars of the payload, '1' for a dark module. */
    fun bars(id: String): String =
        Code128Writer().encode(payload(id)).joinToString("") { if (it) "1" else "0" }
}
