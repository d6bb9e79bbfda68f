// Stand-in for com.mohammedalaa.seekbar's DoubleValueSeekBarView: an 18..99 range bar with two draggable thumbs.
package com.mohammedalaa.seekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

class DoubleValueSeekBarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val dp = resources.displayMetrics.density
    private val r = 10 * dp
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 4 * dp
        textSize = 14 * dp
        textAlign = Paint.Align.CENTER
    }
    private var dragMin = true

    var currentMinValue = 18
        set(value) {
            field = value.coerceIn(MIN, MAX)
            invalidate()
        }
    var currentMaxValue = 65
        set(value) {
            field = value.coerceIn(MIN, MAX)
            invalidate()
        }

    private val x0 get() = paddingLeft + r
    private val x1 get() = width - paddingRight - r
    private val cy get() = paddingTop + paint.textSize + 4 * dp + r

    private fun xOf(v: Int) = x0 + (v - MIN) * (x1 - x0) / (MAX - MIN)

    private fun valueAt(x: Float) =
        (MIN + (x - x0) / (x1 - x0).coerceAtLeast(1f) * (MAX - MIN)).roundToInt().coerceIn(MIN, MAX)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = (cy + r).toInt() + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    // Grey track, the chosen range and thumbs in the strong colour, each value above its thumb.
    override fun onDraw(canvas: Canvas) {
        val a = xOf(currentMinValue)
        val b = xOf(currentMaxValue)
        paint.color = LIGHT
        canvas.drawLine(x0, cy, x1, cy, paint)
        paint.color = STRONG
        canvas.drawLine(a, cy, b, cy, paint)
        canvas.drawCircle(a, cy, r, paint)
        canvas.drawCircle(b, cy, r, paint)
        canvas.drawText(currentMinValue.toString(), a, paddingTop + paint.textSize, paint)
        canvas.drawText(currentMaxValue.toString(), b, paddingTop + paint.textSize, paint)
    }

    // Moves the thumb nearer to the touch; the thumbs cannot cross.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            parent?.requestDisallowInterceptTouchEvent(true)
            val dMin = abs(event.x - xOf(currentMinValue))
            val dMax = abs(event.x - xOf(currentMaxValue))
            dragMin = dMin < dMax || (dMin == dMax && event.x < xOf(currentMinValue))
        }
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            val v = valueAt(event.x)
            if (dragMin) currentMinValue = minOf(v, currentMaxValue) else currentMaxValue = maxOf(v, currentMinValue)
        }
        return true
    }

    companion object {
        /**
         * The range is fixed at 18..99 and the attrs passed to the constructor go only to View,
         * whereas the library's DoubleValueSeekBarView reads its range and starting values from
         * layout attributes.
         */
        private const val MIN = 18
        private const val MAX = 99
        private const val STRONG = 0xFFE91E63.toInt()
        private const val LIGHT = 0xFFDDDDDD.toInt()
    }
}
