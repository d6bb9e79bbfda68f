/*
 * Bottom sheet offering two sources; either click reports its number to the listener set
 * beforehand and then closes the sheet.
 */
package com.torterix.app.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.torterix.app.databinding.DialogImagePickerBinding
import com.torterix.app.interfaces.Listener

/**
 * Asks where a photo comes from: the listener gets 0 for the camera, 1 for the gallery.
 */
class ImagePickerDialog : BottomSheetDialogFragment() {
    /**
     * Held only in memory. A sheet recreated by the framework comes back without a listener, so
     * its clicks just dismiss.
     */
    private var listener: Listener<Int>? = null

    fun setListener(listener: Listener<Int>) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogImagePickerBinding.inflate(inflater, container, false)
        binding.camera.setOnClickListener { answer(0) }
        binding.gallery.setOnClickListener { answer(1) }
        return binding.root
    }

    private fun answer(type: Int) {
        // With no listener nothing is reported, but the sheet still closes.
        listener?.onDone(type)
        dismiss()
    }
}
