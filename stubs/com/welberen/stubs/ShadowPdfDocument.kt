/*
 * Stand-in for Android's native PDF writer (android.graphics.pdf.PdfDocument), which Robolectric
 * lacks: there its native document is never made, so startPage throws. The shadow hands out pages
 * whose canvas keeps the text drawn on it, and writeTo writes a plain PDF 1.4 file with one page per
 * finished page, of its size, each text at its place in Helvetica. Shapes and bitmaps are dropped.
 * Tests that write PDFs register it with @Config(shadows = [ShadowPdfDocument::class]).
 */
package com.welberen.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Line(val text: String, val x: Float, val y: Float, val size: Float)

    private class RecordingCanvas : Canvas() {
        val lines = mutableListOf<Line>()
        /**
         * Canvas transforms are not applied here, so text drawn after translate or scale is stored
         * at the raw x and y. The real page canvas applies them.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val width = paint.measureText(text)
            val left = when (paint.textAlign) {
                Paint.Align.RIGHT -> x - width
                Paint.Align.CENTER -> x - width / 2
                else -> x
            }
            lines += Line(text, left, y, paint.textSize)
        }
    }

    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, List<Line>>>()

    @Implementation
    fun __constructor__() {
    }

    /**
     * PdfDocument throws IllegalStateException when a page is still open or the document is
     * closed, but this stub starts a new page regardless.
     */
    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(RecordingCanvas(), pageInfo)

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += page.info to (page.canvas as RecordingCanvas).lines.toList()
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        pages.forEachIndexed { i, (info, lines) ->
            val stream = lines.joinToString("\n") {
                val text = it.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 ${it.size} Tf ${it.x} ${info.pageHeight - it.y} Td ($text) Tj ET"
            }
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            objects += "<< /Length ${stream.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$stream\nendstream"
        }
        val pdf = ByteArrayOutputStream()
        fun write(s: String) = pdf.write(s.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> pdf.size().also { write("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.size()
        write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write(String.format("%010d 00000 n \n", it)) }
        write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toByteArray())
    }

    @Implementation
    fun close() {
    }
}
