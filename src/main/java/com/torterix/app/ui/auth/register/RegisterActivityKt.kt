@file:JvmName("RegisterActivityKt")

package com.torterix.app.ui.auth.register

import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runs block on the main thread after ms milliseconds.
 */
fun delay(ms: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, ms)
}

@JvmName("delayThis")
fun Long.delay(block: () -> Unit) = delay(this, block)

/**
 * Day, month and year, e.g. 02.01.2004.
 */
fun Date.shortDate(): String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(this)
