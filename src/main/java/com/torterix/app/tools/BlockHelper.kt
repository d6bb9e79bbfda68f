package com.torterix.app.tools

import android.app.Activity
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.User
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.base.LoadingActivity

class BlockHelper(private val activity: Activity) {
    /**
     * Blocks the profile, or unblocks it when it is already in my list, then reloads me and calls
     * back.
     */
    fun block(profile: Profile, callback: () -> Unit) {
        val list = User.current?.blockedUsers?.toMutableList() ?: mutableListOf()
        profile._id?.let { if (!list.remove(it)) list.add(it) }
        val loading = activity as? LoadingActivity
        loading?.showLoading()
        val update = Profile().apply {
            _id = User.current?._id
            blockedUsers = list
        }
        AuthViewModel().apply { setup(activity) }.updateProfile(update) {
            User.current?.update(activity) {
                loading?.hideLoading()
                callback()
            }
        }
    }
}
