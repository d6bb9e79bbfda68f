package com.torterix.app.tools

import android.app.Activity
import android.net.Uri
import com.torterix.app.model.auth.UploadResponse
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.base.LoadingActivity
import java.io.File

class FileHelper(private val activity: Activity) {
    /**
     * Uploads the file at path into the server's folder; the answer carries its url. With no path
     * the callback gets null at once. The uri is not read.
     */
    fun uploadPhoto(uri: Uri?, path: String?, folder: String, callback: (UploadResponse?) -> Unit) {
        val file = path?.let { File(it) }
        if (file == null) {
            callback(null)
            return
        }
        val loading = activity as? LoadingActivity
        loading?.showLoading()
        AuthViewModel().apply { setup(activity) }.uploadImage(file, folder) {
            loading?.hideLoading()
            callback(it)
        }
    }
}
