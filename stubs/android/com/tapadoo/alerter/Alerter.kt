// Stand-in for com.tapadoo:alerter's Alerter: builds an Alert and shows it at the top of the activity for about 3 s.
package com.tapadoo.alerter

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

class Alerter private constructor(private val activity: Activity) {
    private val alert = Alert(activity)

    fun setTitle(title: CharSequence): Alerter = apply { alert.title.text = title }

    fun setText(text: CharSequence): Alerter = apply { alert.text.text = text }

    fun setBackgroundColorRes(@ColorRes color: Int): Alerter =
        apply { alert.setBackgroundColor(ContextCompat.getColor(activity, color)) }

    fun setIcon(@DrawableRes icon: Int): Alerter = apply {
        alert.icon.setImageResource(icon)
        alert.icon.visibility = View.VISIBLE
    }

    // Replaces a visible alert, then removes itself after 3 s.
    fun show(): Alert? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
        content.findViewWithTag<View>(Alert.TAG)?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // The banner is added and later removed at once, without the slide-in and slide-out
        // animation that the library's Alerter plays.
        content.addView(alert, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        alert.postDelayed({ (alert.parent as? ViewGroup)?.removeView(alert) }, 3000)
        return alert
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity) = Alerter(activity)
    }
}
