package com.torterix.app.tools

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * Takes a photo or picks one from the gallery and hands back a copy in the cache folder as
 * onCrop(type: 0 camera / 1 gallery, uri, path). A cancelled pick calls nothing.
 * Registers its launchers when built, so it must be built before the activity starts (in onCreate).
 */
class ImageSelectHelper(private val activity: ComponentActivity, private val onCrop: (Int?, Uri?, String?) -> Unit) {
    private val cameraLauncher = activity.registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap ?: return@registerForActivityResult
        val file = newFile()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        done(0, file)
    }

    private val galleryLauncher = activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        val file = newFile()
        activity.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        done(1, file)
    }

    // The camera wins when both are asked for
    fun startCrop(camera: Boolean, gallery: Boolean) {
        if (camera) cameraLauncher.launch(null) else galleryLauncher.launch("image/*")
    }

    private fun newFile() = File.createTempFile("image", ".jpg", activity.cacheDir)

    private fun done(type: Int, file: File) = onCrop(type, Uri.fromFile(file), file.absolutePath)
}
