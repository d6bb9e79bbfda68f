/*
 * Provides a base activity that subclasses use for a reusable loading overlay, window enter and
 * return transitions, hiding the keyboard on touch, and camera and storage permission checks. The
 * overlay is built on the first show or hide call, and that same instance is used afterwards. Each
 * permission request reports the current grant state to its listener right away. When the
 * permission is missing, it also opens the system prompt with request code 100 or 200, and the
 * user's answer arrives through the activity's permission-result callback.
 */
package com.torterix.app.ui.base

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.transition.Fade
import android.transition.Slide
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.torterix.app.R
import com.torterix.app.interfaces.Listener
import com.mohamedabulgasem.loadingoverlay.LoadingAnimation
import com.mohamedabulgasem.loadingoverlay.LoadingOverlay

/**
 * Request codes that tell camera prompts (100) apart from storage prompts (200) in the
 * permission-result callback.
 */
val OPEN_CAMERA_CODE = 100
val OPEN_GALLERY_CODE = 200

open class LoadingActivity : AppCompatActivity() {
    /**
     * Lazy, so one overlay is created only when first needed, and the same one is later dismissed
     * by hideLoading.
     */
    private val loading by lazy {
        val animation = LoadingAnimation(R.raw.loading7, 100)
        LoadingOverlay.with(this, animation, 0f)
    }

    /**
     * Both transitions last 500 ms: a fade when the activity enters and a slide when it returns.
     */
    fun setupWindowAnimations() {
        val fade = Fade()
        fade.duration = 500
        window.enterTransition = fade
        val slideIn = Slide()
        slideIn.duration = 500
        window.returnTransition = slideIn
    }

    fun showLoading() {
        loading.show()
    }

    fun hideLoading() {
        loading.dismiss()
    }

    // Hides the soft keyboard on any touch while a view has focus
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The touch is always passed on to super afterwards, so views still receive it after the
        // keyboard closes.
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken,0);
        }
        return super.dispatchTouchEvent(ev)
    }

    fun isCameraPermissionGranted() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    fun isStoragePermissionGranted() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.READ_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * The listener is called synchronously. False here means "not granted yet", not "denied",
     * because the prompt is shown only after the listener runs.
     */
    fun requestCameraPermission(listener: Listener<Boolean>) {
        if (!isCameraPermissionGranted()) {
            listener.onDone(false)
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                OPEN_CAMERA_CODE
            )
        } else {
            listener.onDone(true)
        }
    }
    fun requestStoragePermission(listener: Listener<Boolean>) {
        if (!isStoragePermissionGranted()) {
            listener.onDone(false)
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                OPEN_GALLERY_CODE
            )
        } else {
            listener.onDone(true)
        }
    }
}
