/*
 * Renders a demo label for an id and saves it under the app's files/labels directory as a one-page
 * PDF or a PNG. The draw method lays out the border, text, a black badge, separator lines and a
 * square code at fixed coordinates on an 870×600 design canvas, using the text, line and qr
 * helpers. The pdf method scales that same layout down onto a small page, while png draws it at
 * full size into a bitmap. Both build their output path through file first, which also creates the
 * directory.
 */
package ru.bratador.ozonfbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream

object SampleLabel {
    /**
     * All coordinates in draw assume this design size, and pdf scales from it.
     */
    private const val WIDTH = 870
    private const val HEIGHT = 600

    private fun text(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        bold: Boolean = false,
        color: Int = Color.BLACK,
        align: Paint.Align = Paint.Align.LEFT,
    ) {
        // A new Paint is built on every call, so one call's colour, size or alignment never
        // carries into the next.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            isFakeBoldText = bold
            textAlign = align
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
        canvas.drawText(value, x, y, paint)
    }

    private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        val paint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        canvas.drawLine(x1, y1, x2, y2, paint)
    }

    private fun qr(canvas: Canvas, id: String, x: Int, y: Int, size: Int) {
        val matrix = DemoLabelCode.rows(id)
        // The cell size fits the matrix plus a 4-cell margin on each side; for example, a 21-row
        // matrix in 284 px gives 284 / 29 = 9 px per cell.
        val cell = size / (matrix.size + 8)
        // The leftover pixels are split between both sides to centre the code; here that is 284 -
        // 261 = 23, halved by integer division to 11.
        val quiet = (size - (matrix.size + 8) * cell) / 2
        val left = x + quiet
        val top = y + quiet
        val paint = Paint().apply {
            isAntiAlias = false
            color = Color.WHITE
        }
        // The whole square, margin included, is painted white first, so the black modules always
        // sit on a light background.
        canvas.drawRect(x.toFloat(), y.toFloat(), (x + size).toFloat(), (y + size).toFloat(), paint)
        paint.color = Color.BLACK
        // Modules are offset by a 4-cell quiet zone on each side
        matrix.forEachIndexed { rowIndex, row ->
            row.forEachIndexed { columnIndex, value ->
                if (value == '1') {
                    // Each '1' becomes one filled cell, and any other character stays white.
                    val left = left + (columnIndex + 4) * cell
                    val top = top + (rowIndex + 4) * cell
                    canvas.drawRect(
                        left.toFloat(),
                        top.toFloat(),
                        (left + cell).toFloat(),
                        (top + cell).toFloat(),
                        paint,
                    )
                }
            }
        }
    }

    private fun barcode(canvas: Canvas, id: String, x: Float, y: Float, width: Float, height: Float) {
        val bars = DemoLabelCode.bars(id)
        // The stripes stack vertically, and each character gets an equal-height band spanning the
        // full width, so a longer pattern gives thinner bands.
        val stripe = height / bars.length.toFloat()
        val paint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = false
        }
        bars.forEachIndexed { index, bit ->
            if (bit == '1') {
                canvas.drawRect(x, y + index * stripe, x + width, y + (index + 1) * stripe, paint)
            }
        }
    }

    private fun draw(canvas: Canvas, id: String) {
        DemoLabelCode.payload(id)
        canvas.drawColor(Color.WHITE)
        Paint().apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }.let { canvas.drawRect(12f, 12f, 858f, 588f, it) }

        text(canvas, "FBS: 000000", 28f, 62f, 36f, true)
        text(canvas, id, 28f, 116f, 36f)
        // This fills the top-right corner black, and the white centred text that follows is drawn
        // on top of it.
        Paint().apply { color = Color.BLACK }.let { canvas.drawRect(642f, 12f, 858f, 88f, it) }
        text(canvas, "ДЕМО", 750f, 68f, 52f, true, Color.WHITE, Paint.Align.CENTER)
        text(canvas, "ПВЗ · ОБРАЗЕЦ", 750f, 122f, 23f, align = Paint.Align.CENTER)
        line(canvas, 12f, 143f, 858f, 143f)

        text(canvas, "УЧЕБНЫЙ_СЦ", 28f, 210f, 42f)
        text(canvas, "Учебный магазин", 28f, 257f, 25f)
        text(canvas, "ОБРАЗЕЦ", 28f, 347f, 48f, true)
        text(canvas, "НЕ ДЛЯ ОТГРУЗКИ", 28f, 393f, 29f, true)

        // The code spans x 563 to 847 and y 184 to 468, which keeps it above the separator at y
        // 486.
        qr(canvas, id, 563, 184, 284)
        line(canvas, 12f, 486f, 858f, 486f)
        text(canvas, "200 × 150 × 100 мм | 500 г | 1/1", WIDTH / 2f, 524f, 25f, align = Paint.Align.CENTER)
        line(canvas, 12f, 538f, 858f, 538f)
        text(canvas, "OZON · FBS | Демонстрационная этикетка", WIDTH / 2f, 572f, 25f, align = Paint.Align.CENTER)
    }

    private fun file(context: Context, id: String, extension: String): File {
        DemoLabelCode.payload(id)
        // Files are named by id and extension, so drawing the same id again overwrites the earlier
        // file.
        return File(File(context.filesDir, "labels").apply { mkdirs() }, "sample-$id.$extension")
    }

    fun pdf(context: Context, id: String): File {
        val result = file(context, id, "pdf")
        val document = PdfDocument()
        try {
            // The page is 164×113 PostScript points, about 58×40 mm.
            val info = PdfDocument.PageInfo.Builder(164, 113, 1).create()
            val page = document.startPage(info)
            // This maps the 870×600 layout onto the page: x scales by 164/870 ≈ 0.189 and y by
            // 113/600 ≈ 0.188, so the proportions stay almost unchanged.
            page.canvas.scale(164f / WIDTH, 113f / HEIGHT)
            draw(page.canvas, id)
            document.finishPage(page)
            FileOutputStream(result).use(document::writeTo)
        } finally {
            // The document is closed even when drawing or writing throws.
            document.close()
        }
        return result
    }

    fun png(context: Context, id: String): File {
        val result = file(context, id, "png")
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        try {
            draw(Canvas(bitmap), id)
            // PNG is lossless, so the quality value of 100 has no effect.
            FileOutputStream(result).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            // The bitmap is recycled even if writing fails, and it must not be used after this.
            bitmap.recycle()
        }
        return result
    }
}
