/*
 * Builds a clip outline for a bar whose top edge has rounded corners and a round notch dipping
 * down at its horizontal center, with curved shoulders leading into the notch. The bottom edge and
 * its corners stay square. The four Dp settings are turned into pixels with the given density on
 * every call. The path runs clockwise from the left edge and is closed back to its start.
 */
package com.welberen

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * The defaults differ from what ModernBottomNavBar passes, which uses an 8dp depth instead of
 * 22dp. The shape needs a width of at least 2 × (corner + cradle + fillet), which is 216dp with
 * the nav bar's values; at narrower widths the corner, shoulder and notch segments overlap.
 */
class CurvedCradleShape(
    private val cornerRadius: Dp = 32.dp,
    private val cradleRadius: Dp = 60.dp,
    private val cradleDepth: Dp = 22.dp,
    private val filletRadius: Dp = 16.dp
) : Shape {
    /**
     * Example at density 1 and width 400 with the nav bar's values: the top runs straight to
     * x=124, the left shoulder curves to (140, 3.2), the arc starts at (140, 8), dips to y=68 at
     * x=200 and rises to (260, 8), and the right shoulder returns to the edge at (276, 0).
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path()
        val cr = with(density) { cornerRadius.toPx() }
        val cradleR = with(density) { cradleRadius.toPx() }
        val cradleD = with(density) { cradleDepth.toPx() }
        val fillet = with(density) { filletRadius.toPx() }
        val width = size.width
        val height = size.height
        val midX = width / 2f

        // Starts on the left edge one corner radius down, so the first arc draws the top-left
        // corner from there up to the top edge.
        path.moveTo(0f, cr)
        // Top-left corner (arc 180 -> 270)
        path.arcTo(
            rect = Rect(0f, 0f, cr * 2, cr * 2),
            startAngleDegrees = 180f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )

        // Left fillet
        path.lineTo(midX - cradleR - fillet, 0f)
        // The left shoulder ends at 40% of the depth, while the arc starts at full depth. Because
        // forceMoveTo is false, arcTo joins the two with a short straight vertical segment.
        path.cubicTo(
            midX - cradleR - fillet + fillet * 0.5f, 0f,
            midX - cradleR, 0f,
            midX - cradleR, cradleD * 0.4f
        )

        // Cradle half-circle (arc 180 -> 0)
        path.arcTo(
            rect = Rect(
                left = midX - cradleR,
                top = -cradleR + cradleD,
                right = midX + cradleR,
                bottom = cradleR + cradleD
            ),
            startAngleDegrees = 180f,
            sweepAngleDegrees = -180f,
            forceMoveTo = false
        )

        // Right fillet
        path.cubicTo(
            midX + cradleR, 0f,
            midX + cradleR + fillet - fillet * 0.5f, 0f,
            midX + cradleR + fillet, 0f
        )

        // Runs straight from the right shoulder to where the top-right corner begins.
        path.lineTo(width - cr, 0f)

        // Top-right corner
        path.arcTo(
            rect = Rect(width - cr * 2, 0f, width, cr * 2),
            startAngleDegrees = 270f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )

        // The right side and the bottom are plain lines, so only the top two corners are rounded.
        path.lineTo(width, height)
        path.lineTo(0f, height)
        path.close()
        // A generic outline is used because the notch makes the path neither a rectangle nor a
        // rounded rectangle.
        return Outline.Generic(path)
    }
}
