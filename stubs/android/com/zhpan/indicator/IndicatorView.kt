// Stand-in for com.github.zhpan:indicator's IndicatorView: one dot per ViewPager2 page, the current one marked.
package com.zhpan.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager2.widget.ViewPager2

/**
 * This stub draws only circles, with fixed colours and a gap equal to the dot width, while the
 * library's IndicatorView lets callers set colours, gap and style.
 */
class IndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var sliderWidth = 20f
    private var sliderHeight = 20f
    private var count = 0
    private var current = 0

    fun setSliderWidth(width: Float) {
        sliderWidth = width
        requestLayout()
    }

    fun setSliderHeight(height: Float) {
        sliderHeight = height
        requestLayout()
    }

    fun setupWithViewPager(pager: ViewPager2) {
        val callback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val n = pager.adapter?.itemCount ?: 0
                if (n != count) requestLayout()
                count = n
                current = position
                invalidate()
            }
        }
        pager.registerOnPageChangeCallback(callback)
        callback.onPageSelected(pager.currentItem)
    }

    // The gap between dots equals the dot width.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = paddingLeft + paddingRight + sliderWidth * (2 * count - 1).coerceAtLeast(0)
        val h = paddingTop + paddingBottom + sliderHeight
        setMeasuredDimension(resolveSize(w.toInt(), widthMeasureSpec), resolveSize(h.toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val r = minOf(sliderWidth, sliderHeight) / 2
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            paint.color = if (i == current) STRONG else LIGHT
            canvas.drawCircle(paddingLeft + sliderWidth * (2 * i + 0.5f), cy, r, paint)
        }
    }

    companion object {
        private const val STRONG = 0xFFE91E63.toInt()
        private const val LIGHT = 0xFFDDDDDD.toInt()
    }
}
