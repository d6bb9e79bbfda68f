/*
 * A dialog fragment that shows the text set in its companion object, opens the coin shop activity
 * from the buy button and closes from either button.
 */
package com.torterix.app.tools

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.torterix.app.databinding.DialogBuyCoinBinding
import com.torterix.app.ui.main.message.BuyTokenActivity

/**
 * Tells the user why coins are needed and offers the coin shop.
 */
class BuyCoinDialog : DialogFragment() {
    /**
     * Shared by every instance and read in onCreateView, so it must be set before show and stays
     * set for later dialogs.
     */
    companion object {
        // Set before show
        var message: String? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = DialogBuyCoinBinding.inflate(inflater, container, false)
        binding.message.text = message
        binding.buy.setOnClickListener {
            // The dialog closes as soon as the shop starts.
            startActivity(Intent(requireContext(), BuyTokenActivity::class.java))
            dismiss()
        }
        binding.close.setOnClickListener { dismiss() }
        return binding.root
    }
}
