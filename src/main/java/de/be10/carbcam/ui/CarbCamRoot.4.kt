package de.be10.carbcam.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform

/**
 * Only the width sets the scale, so on a canvas shorter than it is wide the drawing runs past the
 * bottom edge.
 */
@Composable
private fun CarbCamLogo(modifier: Modifier = Modifier) {
    val cyan = Color(0xFF29ABE2)
    val dark = Color(0xFF1A1E25)
    Canvas(modifier = modifier) {
        // Drawing is laid out on a 512x512 grid and scaled to the canvas width.
        val s = size.width / 512f
        drawCircle(cyan, radius = 240f * s, center = Offset(256f * s, 256f * s))
        // Both groups turn about the same point (256, 360), by -14 and +14 degrees, so they lean
        // apart by 28 degrees.
        withTransform({ rotate(-14f, pivot = Offset(256f * s, 360f * s)) }) {
            // Four bars at x = 156, 180, 204 and 228, each 14 wide with 10-unit gaps, ending at y
            // = 198 where the trapezoid starts.
            repeat(4) { index ->
                drawRoundRect(
                    dark,
                    topLeft = Offset((156f + index * 24f) * s, 120f * s),
                    size = Size(14f * s, 78f * s),
                    cornerRadius = CornerRadius(5f * s, 5f * s)
                )
            }
            drawPath(
                Path().apply {
                    moveTo(148f * s, 198f * s)
                    lineTo(256f * s, 198f * s)
                    lineTo(244f * s, 230f * s)
                    lineTo(160f * s, 230f * s)
                    close()
                },
                dark
            )
            drawRoundRect(
                dark,
                topLeft = Offset(184f * s, 230f * s),
                size = Size(42f * s, 170f * s),
                cornerRadius = CornerRadius(16f * s, 16f * s)
            )
        }
        withTransform({ rotate(14f, pivot = Offset(256f * s, 360f * s)) }) {
            // The oval reaches y = 234, overlapping the trapezoid top at 220, so the shapes join
            // without a gap.
            drawOval(dark, topLeft = Offset(266f * s, 106f * s), size = Size(100f * s, 128f * s))
            drawPath(
                Path().apply {
                    moveTo(286f * s, 220f * s)
                    lineTo(348f * s, 220f * s)
                    lineTo(340f * s, 250f * s)
                    lineTo(294f * s, 250f * s)
                    close()
                },
                dark
            )
            drawRoundRect(
                dark,
                topLeft = Offset(296f * s, 250f * s),
                size = Size(42f * s, 150f * s),
                cornerRadius = CornerRadius(16f * s, 16f * s)
            )
        }
    }
}
