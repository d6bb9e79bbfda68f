/*
 * Gathers shared helpers: four Alerter banners that differ in title, colour and icon; storage of
 * the user, token and first-run flag in one private SharedPreferences file; and profile picture
 * loading into an ImageView. saveAuth writes what getAuthUser, getAuthToken and getUser read back,
 * and removeAuth clears it.
 */
package com.torterix.app.tools

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.torterix.app.R
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.User
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.tapadoo.alerter.Alert
import com.tapadoo.alerter.Alerter

/**
 * Name of the preferences file; each key below appends a suffix to it, so auth_object is
 * "com.torterix.user".
 */
const val auth_db = "com.torterix"
const val auth_object = "$auth_db.user"
const val auth_type = "$auth_db.bearer"
const val first = "$auth_db.first"

/**
 * alertWarn is the only banner without an icon; alertError and alertFail set the same title,
 * colour and icon.
 */
fun alertWarn(activity: Activity, message: String) = Alerter.create(activity)
    .setTitle(activity.getString(R.string.warning))
    .setText(message)
    .setBackgroundColorRes(R.color.alert_warn_color)
    .show()

fun alertError(activity: Activity, message: String) = Alerter.create(activity)
    .setTitle(activity.getString(R.string.warning))
    .setText(message)
    .setBackgroundColorRes(R.color.alert_err_color)
    .setIcon(R.drawable.ic_error_alert_icon)
    .show()

fun alertFail(activity: Activity, message: String) = Alerter.create(activity)
    .setTitle(activity.getString(R.string.warning))
    .setBackgroundColorRes(R.color.alert_err_color)
    .setIcon(R.drawable.ic_error_alert_icon)
    .setText(message)
    .show()

fun alertSuccess(activity: Activity, message: String) = Alerter.create(activity)
    .setTitle(activity.getString(R.string.success))
    .setBackgroundColorRes(R.color.alert_success_color)
    .setIcon(R.drawable.ic_success_alert_icon)
    .setText(message)
    .show()

/**
 * Token and JSON go into one edit; apply updates memory at once and writes to disk in the
 * background.
 */
fun saveAuth(context: Context, user: User) {
    val pref = context.getSharedPreferences(auth_db, Context.MODE_PRIVATE)
    val editor = pref!!.edit()
    editor.putString(auth_type, user.token)
    editor.putString(auth_object, user.toJson())
    editor.apply()
}

fun saveFirst(context: Context, value: Boolean) {
    val pref = context.getSharedPreferences(auth_db, Context.MODE_PRIVATE)
    val editor = pref!!.edit()
    editor.putBoolean(first, value)
    editor.apply()
}

/**
 * Returns null both when nothing is stored and when reading throws, since the exception is
 * swallowed.
 */
fun getAuthUser(context: Context): String? {
    var data: String? = null
    try {
        val pref = context.getSharedPreferences(auth_db, Context.MODE_PRIVATE)
        data = pref!!.getString(auth_object, null)
    } catch (e: java.lang.Exception) {
    }
    return data
}

fun getAuthToken(context: Context): String? {
    var data: String? = null
    try {
        val pref = context.getSharedPreferences(auth_db, Context.MODE_PRIVATE)
        data = pref!!.getString(auth_type, null)
    } catch (e: java.lang.Exception) {
    }
    return data
}

fun isFirst(context: Context): Boolean {
    // Defaults to true, so a fresh install or a failed read counts as first run until saveFirst
    // stores false.
    var data: Boolean = true
    try {
        val pref = context.getSharedPreferences(auth_db, Context.MODE_PRIVATE)
        data = pref!!.getBoolean(first, true)
    } catch (e: java.lang.Exception) {
    }
    return data
}

/**
 * Parses the stored JSON with Gson into a new User on each call; null when no user is saved.
 */
fun getUser(context: Context): User? {
    val data = getAuthUser(context)
    return if (data != null) {
        Gson().fromJson(data, User::class.java)
    } else {
        null
    }
}

/**
 * Clears only the token and the user; the first-run flag is kept.
 */
fun removeAuth(context: Context) {
    try {
        val pref = context.getSharedPreferences(auth_db, Context.MODE_PRIVATE)
        val editor = pref!!.edit()
        editor.remove(auth_type)
        editor.remove(auth_object)
        editor.apply()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * An explicit gender wins: 1 shows the woman placeholder, any other value the man one. Without it,
 * a non-empty pp is loaded by Picasso, else profile.gender picks the placeholder; with both null
 * the image stays unchanged.
 */
fun ImageView.setPp(profile: Profile?, gender: Int? = null) {
    if (gender != null) {
        if (gender == 1) {
            setImageResource(R.drawable.pp_woman)
        } else {
            setImageResource(R.drawable.pp_man)
        }
    } else {
        if (profile != null) {
            if (profile.pp != null && profile.pp != "") {
                Picasso.get().load(profile.pp)
                    .into(this)
            } else {
                if (profile.gender == 1) {
                    setImageResource(R.drawable.pp_woman)
                } else {
                    setImageResource(R.drawable.pp_man)
                }
            }
        }
    }
}
