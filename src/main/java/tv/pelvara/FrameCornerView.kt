/*
 * Draws an overlay across its bounds. Each corner region outside the rounded corner is filled: the
 * left corners with outsideLeft and the right ones with outsideRight. An optional border is then
 * stroked along the rounded rectangle. The paths, paints and box are reused on every draw.
 */
package tv.pelvara

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

class FrameCornerView(context: Context) : View(context) {
    data class Style(
        val radius: Float,
        val border: Float,
        val borderColor: Int,
        val outsideLeft: Int,
        val outsideRight: Int,
    )

    var style: Style? = null
        set(value) {
            // Because Style is a data class, assigning an equal copy skips the redraw.
            if (field == value) return
            field = value
            invalidate()
        }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val corner = Path()
    private val circle = Path()
    private val box = RectF()

    init {
        setWillNotDraw(false)
        isFocusable = false
    }

    override fun onDraw(canvas: Canvas) {
        val current = style ?: return
        val width = width.toFloat()
        val height = height.toFloat()
        if (width <= 0f || height <= 0f) return

        // The radius is clamped to half the shorter side. For example, a 100x40 view with radius
        // 30 uses 20, so the corners never overlap.
        val radius = current.radius.coerceIn(0f, minOf(width, height) / 2f)
        if (radius > 0f) {
            // Paints the area of a corner square that lies outside the rounded corner.
            fun mask(originX: Float, originY: Float, centerX: Float, centerY: Float, color: Int) {
                corner.reset()
                corner.addRect(originX, originY, originX + radius, originY + radius, Path.Direction.CW)
                circle.reset()
                circle.addCircle(centerX, centerY, radius, Path.Direction.CW)
                // The circle is centered on the square's inner corner, so subtracting it leaves
                // only the area outside the arc.
                corner.op(circle, Path.Op.DIFFERENCE)
                fill.color = color
                canvas.drawPath(corner, fill)
            }
            mask(0f, 0f, radius, radius, current.outsideLeft)
            mask(0f, height - radius, radius, height - radius, current.outsideLeft)
            mask(width - radius, 0f, width - radius, radius, current.outsideRight)
            mask(width - radius, height - radius, width - radius, height - radius, current.outsideRight)
        }

        if (current.border > 0f) {
            // Strokes straddle their path, so insetting by half the width keeps the border inside
            // the view. For example, with border 4 and radius 20 the inset is 2 and the border
            // radius is 18.
            val inset = current.border / 2f
            stroke.strokeWidth = current.border
            stroke.color = current.borderColor
            box.set(inset, inset, width - inset, height - inset)
            val borderRadius = (radius - inset).coerceAtLeast(0f)
            canvas.drawRoundRect(box, borderRadius, borderRadius, stroke)
        }
    }
}
