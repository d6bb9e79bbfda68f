@file:JvmName("SplashScreenKt")

package com.torterix.app.ui

import android.content.Context
import android.content.Intent

/**
 * Starts the given activity with no extras or flags, leaving the caller open.
 */
fun Context.navigate(clazz: Class<*>){
    startActivity(Intent(this, clazz))
}
