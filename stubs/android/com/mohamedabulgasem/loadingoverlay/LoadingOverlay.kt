// Stand-in for com.mohamedabulgasem:loadingoverlay's LoadingOverlay: a non-cancellable dialog with a looping Lottie animation.
package com.mohamedabulgasem.loadingoverlay

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import com.airbnb.lottie.LottieAnimationView

class LoadingOverlay private constructor(activity: Activity, anim: LoadingAnimation, dimAmount: Float) {
    private val view = LottieAnimationView(activity)
    private val dialog = Dialog(activity)

    init {
        view.setAnimation(anim.rawRes)
        view.repeatCount = ValueAnimator.INFINITE
        val size = (anim.dimens * activity.resources.displayMetrics.density).toInt()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(view, ViewGroup.LayoutParams(size, size))
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setDimAmount(dimAmount)
    }

    fun show() {
        if (dialog.isShowing) return
        dialog.show()
        view.playAnimation()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity, animation: LoadingAnimation, dimAmount: Float) =
            LoadingOverlay(activity, animation, dimAmount)
    }
}
