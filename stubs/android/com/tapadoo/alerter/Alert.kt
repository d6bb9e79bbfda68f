// Stand-in for com.tapadoo:alerter's Alert: the banner view (icon, title, text) that Alerter shows.
package com.tapadoo.alerter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * This stub is a plain LinearLayout with no swipe or click to dismiss, unlike Alerter's Alert, a
 * FrameLayout that handles both.
 */
class Alert(context: Context) : LinearLayout(context) {
    val icon = ImageView(context)
    val title = TextView(context)
    val text = TextView(context)

    init {
        tag = TAG
        elevation = 100f
        gravity = Gravity.CENTER_VERTICAL
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        icon.visibility = View.GONE
        addView(icon, LinearLayout.LayoutParams(pad * 2, pad * 2).apply { marginEnd = pad })
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        title.setTextColor(Color.WHITE)
        title.setTypeface(null, Typeface.BOLD)
        text.setTextColor(Color.WHITE)
        texts.addView(title)
        texts.addView(text)
        addView(texts)
    }

    companion object {
        const val TAG = "alerter_alert"
    }
}
