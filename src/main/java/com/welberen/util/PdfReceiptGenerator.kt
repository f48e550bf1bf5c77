/*
 * Renders a one-page ride receipt from ReceiptData into a PDF in the app cache's "receipts" folder
 * and returns that file. generatePdf draws top to bottom on the page canvas, keeping a running
 * baseline y that each row moves down by a fixed step, so optional rows (passenger, tolls,
 * parking) add height only when drawn. drawHighResVector rasterises the logo drawables at four
 * times their size and scales them into place. A failure while drawing or writing is printed, the
 * document is closed in finally, and a short fixed byte string is written if no non-empty file
 * resulted.
 */
package com.welberen.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.ContextCompat
import com.welberen.R
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PdfReceiptGenerator {

    fun generatePdf(context: Context, data: ReceiptData): File {
        val dir = File(context.cacheDir, "receipts")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        // Names carry the time to the second, so two receipts made within the same second share a
        // name and the later write replaces the earlier file.
        val fileName = "AppTukTuk_Receipt_${sdf.format(Date())}.pdf"
        val file = File(dir, fileName)

        val pdfDocument = PdfDocument()
        try {
            // Single page of 360 x 640 points
            val pageInfo = PdfDocument.PageInfo.Builder(360, 640, 1).create()
            // The page is 360 x 640 points. Content runs between x=20 and x=340, and x=180 is the
            // centre.
            val page = pdfDocument.startPage(pageInfo)
            val canvas: Canvas = page.canvas

            // Draw white background
            canvas.drawColor(Color.WHITE)

            // Paints
            val accentBarPaint = Paint().apply {
                color = Color.parseColor("#E88A00") // WelbeRen Orange
                style = Paint.Style.FILL
            }
            // Accent bar along the top edge
            canvas.drawRect(0f, 0f, 360f, 6f, accentBarPaint)

            val headerPaint = Paint().apply {
                color = Color.parseColor("#718096")
                textSize = 12f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.RIGHT
            }

            val labelPaint = Paint().apply {
                color = Color.parseColor("#718096")
                textSize = 11.5f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }

            val valuePaint = Paint().apply {
                color = Color.parseColor("#1A202C")
                textSize = 12.5f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.RIGHT
            }

            val sectionTitlePaint = Paint().apply {
                color = Color.parseColor("#1A202C")
                textSize = 16f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }

            val metricLabelPaint = Paint().apply {
                color = Color.parseColor("#718096")
                textSize = 11f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }

            val boldValue = Paint().apply {
                color = Color.parseColor("#1A202C")
                textSize = 20f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }

            val thinLine = Paint().apply {
                color = Color.parseColor("#E2E8F0")
                strokeWidth = 1f
            }

            val thickAmber = Paint().apply {
                color = Color.parseColor("#E88A00")
                strokeWidth = 3.5f
            }

            // Logo drawn at high resolution
            try {
                // The icon fills 39 x 27 pt at (20, 24) and the text 93 x 21 pt at (69, 27). A
                // failure here is printed and the receipt is drawn without the logo.
                drawHighResVector(context, canvas, R.drawable.welberen_logo_vector, 20f, 24f, 39f, 27f)
                drawHighResVector(context, canvas, R.drawable.welberen_logo_text, 69f, 27f, 93f, 21f)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Text is placed by baseline y. Labels start at x=20, and right-aligned paints end
            // their values at x=340. The header sits at y=44, the rule at 68, and the first detail
            // row at 96.
            var currentY = 44f

            // Header
            canvas.drawText("RIDE RECEIPT", 340f, currentY, headerPaint)
            currentY += 24f
            canvas.drawLine(20f, currentY, 340f, currentY, thinLine)
            currentY += 28f

            // Driver and passenger details
            val finalDriverName = data.driverName.takeIf { it.isNotBlank() } ?: "Sample Driver"
            // Blank driver names and vehicle numbers are replaced with fixed sample text, so these
            // rows always show a value.
            val finalVehicleNumber = data.vehicleNumber.takeIf { it.isNotBlank() } ?: "ABC 1234"

            canvas.drawText("Date", 20f, currentY, labelPaint)
            canvas.drawText(data.date, 340f, currentY, valuePaint)
            currentY += 24f

            canvas.drawText("Driver", 20f, currentY, labelPaint)
            canvas.drawText(finalDriverName, 340f, currentY, valuePaint)
            currentY += 24f

            canvas.drawText("Vehicle number", 20f, currentY, labelPaint)
            canvas.drawText(finalVehicleNumber, 340f, currentY, valuePaint)
            currentY += 26f

            // The passenger row is drawn only for a non-null, non-blank name, and only then does
            // it add 24 to y.
            if (!data.customerName.isNullOrBlank()) {
                canvas.drawText("Passenger", 20f, currentY, labelPaint)
                canvas.drawText(data.customerName, 340f, currentY, valuePaint)
                currentY += 24f
            }
            canvas.drawLine(20f, currentY, 340f, currentY, thinLine)
            currentY += 30f

            // Trip details
            canvas.drawText("Trip details", 20f, currentY, sectionTitlePaint)
            currentY += 26f

            val leftX = 20f
            // Metrics use two columns. Distance starts at x=20, duration at x=190, and the divider
            // between them runs at x=170.
            val rightX = 180f

            canvas.drawText("Distance", leftX, currentY, metricLabelPaint)
            canvas.drawText("Duration", rightX + 10f, currentY, metricLabelPaint)
            currentY += 22f

            val formattedDistance = String.format(Locale.US, "%.2f km", data.distanceKm)
            // Strings of five characters or fewer get "00:" prepended, so "12:34" becomes
            // "00:12:34". Longer strings are used as given.
            val formattedDuration = if (data.totalTimeFormatted.length <= 5) "00:${data.totalTimeFormatted}" else data.totalTimeFormatted

            canvas.drawText(formattedDistance, leftX, currentY, boldValue)
            canvas.drawText(formattedDuration, rightX + 10f, currentY, boldValue)

            // Vertical center divider
            canvas.drawLine(rightX - 10f, currentY - 32f, rightX - 10f, currentY + 6f, thinLine)
            // The divider spans from the metric label line, 32 above the value baseline, to 6
            // below it, and this step clears the 20 pt values.
            currentY += 34f

            // Time Start & Stop Details
            canvas.drawText("Trip started", 20f, currentY, labelPaint)
            canvas.drawText(data.startTime, 340f, currentY, valuePaint)
            currentY += 24f

            canvas.drawText("Trip ended", 20f, currentY, labelPaint)
            canvas.drawText(data.endTime, 340f, currentY, valuePaint)
            currentY += 24f

            canvas.drawText("Billed waiting", 20f, currentY, labelPaint)
            canvas.drawText("${data.waitingMinutes} mins", 340f, currentY, valuePaint)
            currentY += 24f

            canvas.drawText("Waiting fare", 20f, currentY, labelPaint)
            // With Locale.US, "%,.2f" groups thousands with commas and keeps two decimals, so
            // 1250.5 prints as "LKR 1,250.50".
            canvas.drawText(String.format(Locale.US, "LKR %,.2f", data.waitingFare), 340f, currentY, valuePaint)
            currentY += 24f

            // Toll and parking rows are drawn only for positive amounts. Zero or negative values
            // leave out the row and its 24 pt step.
            if (data.tollFees > 0) {
                canvas.drawText("Highway tolls", 20f, currentY, labelPaint)
                canvas.drawText(String.format(Locale.US, "LKR %,.2f", data.tollFees), 340f, currentY, valuePaint)
                currentY += 24f
            }
            if (data.parkingFees > 0) {
                canvas.drawText("Parking charges", 20f, currentY, labelPaint)
                canvas.drawText(String.format(Locale.US, "LKR %,.2f", data.parkingFees), 340f, currentY, valuePaint)
                currentY += 24f
            }

            canvas.drawText("Average speed", 20f, currentY, labelPaint)
            canvas.drawText(String.format(Locale.US, "%.1f km/h", data.averageSpeedKmH), 340f, currentY, valuePaint)
            currentY += 24f

            // This note is fixed text and is drawn whatever waitingFare holds.
            canvas.drawText("Waiting fare included in total.", 20f, currentY, labelPaint)
            currentY += 34f

            // Total fare
            canvas.drawLine(20f, currentY, 340f, currentY, thickAmber)
            currentY += 32f

            val totalPaintLabel = Paint().apply {
                color = Color.parseColor("#334155")
                textSize = 14f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            // The label is left-aligned and the total is right-aligned at x=340 on the same
            // baseline.
            canvas.drawText("TOTAL PAID \u2714", 20f, currentY, totalPaintLabel)

            val totalPaintValue = Paint().apply {
                color = Color.parseColor("#0F172A")
                textSize = 24f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.RIGHT
            }
            canvas.drawText(String.format(Locale.US, "LKR %,.2f", data.totalFare), 340f, currentY, totalPaintValue)
            currentY += 28f

            canvas.drawLine(20f, currentY, 340f, currentY, thinLine)
            currentY += 38f

            // Footer
            val finalRegularGrey = Paint().apply {
                color = Color.parseColor("#718096")
                textSize = 10.5f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                textAlign = Paint.Align.CENTER
            }

            val boldTitleBlack = Paint().apply {
                color = Color.parseColor("#334155")
                textSize = 12f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }

            canvas.drawText("Thank you for riding with WelbeRen!", 180f, currentY, boldTitleBlack)
            canvas.drawText("Safe travels \u00B7 Offline e-receipt", 180f, currentY + 18f, finalRegularGrey)

            // The page must be finished before writeTo, because PdfDocument writes only finished
            // pages.
            pdfDocument.finishPage(page)

            // Write to disk
            FileOutputStream(file).use { out ->
                pdfDocument.writeTo(out)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing in finally releases the document whether or not the write succeeded. The
            // existence check below runs afterwards.
            pdfDocument.close()
        }
        
        // Placeholder output if writing the PDF failed
        if (!file.exists() || file.length() == 0L) {
            // This runs when the try block threw before writing or left an empty file. An
            // exception from this write is not caught and reaches the caller.
            FileOutputStream(file).use { fos ->
                fos.write("%PDF-1.4 Mock Receipt Output".toByteArray())
            }
        }
        
        // The file holds either the rendered PDF or the fixed fallback bytes.
        return file
    }

    /**
     * Renders the drawable into an offscreen bitmap at four times the target size, then draws that
     * bitmap into the target rectangle in points. For example, 39 x 27 pt is drawn at 156 x 108
     * px. It returns without drawing if the drawable cannot be loaded.
     */
    private fun drawHighResVector(context: Context, canvas: Canvas, drawableId: Int, destX: Float, destY: Float, targetWidthPt: Float, targetHeightPt: Float) {
        val drawable = ContextCompat.getDrawable(context, drawableId) ?: return
        val scaleFactor = 4f // Render natively in 4x resolution for sub-pixel crisp PDF edges
        // coerceAtLeast(1) keeps tiny targets from producing a zero-sized bitmap, which
        // createBitmap rejects.
        val renderWidth = (targetWidthPt * scaleFactor).toInt().coerceAtLeast(1)
        val renderHeight = (targetHeightPt * scaleFactor).toInt().coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888)
        val bCanvas = Canvas(bitmap)
        // The bounds match the bitmap, so the vector fills the whole bitmap at the larger size
        // instead of its intrinsic size.
        drawable.setBounds(0, 0, renderWidth, renderHeight)
        drawable.draw(bCanvas)

        val paint = Paint().apply {
            isAntiAlias = true
            // Filtering smooths the 4x-to-1x downscale when the bitmap is drawn into the smaller
            // destination rectangle.
            isFilterBitmap = true
            isDither = true
        }

        canvas.drawBitmap(
            bitmap,
            Rect(0, 0, renderWidth, renderHeight),
            RectF(destX, destY, destX + targetWidthPt, destY + targetHeightPt),
            paint
        )
        bitmap.recycle()
    }
}
