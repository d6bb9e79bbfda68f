/*
 * Shows a dialog where the user picks one of four coin amounts and sends it against the companion
 * message. Tapping an option sets selectedIndex and calls checkCoin, which sets selectedCoin and
 * restyles the options. Tapping buy compares the user's coins with selectedCoin. With enough coins
 * it builds an update, passes it to the view model, then notifies listener and closes; otherwise
 * it opens BuyCoinDialog.
 */
package com.torterix.app.tools

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.torterix.app.R
import com.torterix.app.databinding.DialogSendCoinBinding
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.auth.User
import com.torterix.app.model.message.Message
import com.torterix.app.ui.auth.AuthViewModel

class SendCoinFragment : DialogFragment() {
    companion object {
        /**
         * Held in the companion, so one value serves every instance; the buy handler copies its
         * _id, coinMessage and deleted flag into each update.
         */
        var message: Message? = null
    }

    lateinit var binding: DialogSendCoinBinding
    /**
     * Created and set up on each onCreateView call, and null before that.
     */
    var viewModel: AuthViewModel? = null
    /**
     * Index 0 to 3 of the tapped option; checkCoin ignores any other value.
     */
    var selectedIndex: Int = 0
    /**
     * Starts at 20, the amount checkCoin assigns to index 0, so it agrees with selectedIndex
     * before any tap.
     */
    var selectedCoin: Int = 20
    /**
     * Receives the built update once the view model's callback runs; when null, nothing is
     * notified.
     */
    var listener : Listener<Message>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogSendCoinBinding.inflate(inflater)
        viewModel = AuthViewModel()
        // requireActivity throws unless the fragment is attached, so setup can only run while
        // hosted.
        viewModel!!.setup(requireActivity())
        // The dialog and its window are null when the fragment is embedded instead of shown as a
        // dialog, and styling is then skipped; requestFeature must run before the window's content
        // is set, which view creation precedes.
        if (dialog != null && dialog!!.window != null) {
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        }

        binding.back.setOnClickListener {
            dismiss()
        }

        binding.buy.setOnClickListener {
            // Elvis binds tighter than >=, so this reads (coins ?: 0) >= selectedCoin, and no
            // current user counts as 0 coins; for example, 40 coins with 50 selected takes the
            // else branch.
            if (User.current?.coins ?: 0 >= selectedCoin) {
                // Only these four fields are set; deleted falls back to false when no companion
                // message is set.
                val updateMessage = Message().apply {
                    _id = Companion.message?._id
                    sendedCoin = selectedCoin
                    coinMessage = Companion.message?.coinMessage
                    deleted = Companion.message?.deleted ?: false
                }
                binding.buy.text = "Kaydediliyor..."
                // The callback restores the label, hands the update to listener, then closes the
                // dialog.
                viewModel?.updateMessage(updateMessage) {
                    binding.buy.text = "Gönder"
                    listener?.onDone(updateMessage)
                    dismiss()
                }
            } else {
                val fragment = BuyCoinDialog()
                // Set on the companion rather than on the instance, so it must be assigned before
                // show.
                BuyCoinDialog.message = "Yeterli jetonunuz yok. Hemen satınal."
                fragment.show(
                    requireActivity().supportFragmentManager, "buyCoinDialog"
                )
            }
        }

        binding.coin1.setOnClickListener {
            selectedIndex = 0
            checkCoin()
        }

        binding.coin2.setOnClickListener {
            selectedIndex = 1
            checkCoin()
        }

        binding.coin3.setOnClickListener {
            selectedIndex = 2
            checkCoin()
        }

        binding.coin4.setOnClickListener {
            selectedIndex = 3
            checkCoin()
        }

        return binding.root
    }

    // Maps the selected option to its coin amount and highlights that option
    fun checkCoin() {
        // Index 0 gives 20 coins, 1 gives 30, 2 gives 50 and 3 gives 100; each branch gives its
        // option the selected background and white text and resets the other three.
        when (selectedIndex) {
            0 -> {
                selectedCoin = 20
                binding.coin1.setBackgroundResource(R.drawable.hobby_bg_selected)
                binding.coin2.setBackgroundResource(R.drawable.hobby_bg)
                binding.coin3.setBackgroundResource(R.drawable.hobby_bg)
                binding.coin4.setBackgroundResource(R.drawable.hobby_bg)

                binding.coin1.setTextColor(Color.parseColor("#FFFFFF"))
                // The colour comes through context, so on a detached fragment the unselected
                // options keep their old text colour while their backgrounds still change.
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin2.setTextColor(it) }
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin3.setTextColor(it) }
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin4.setTextColor(it) }
            }
            1 -> {
                selectedCoin = 30
                binding.coin2.setBackgroundResource(R.drawable.hobby_bg_selected)
                binding.coin1.setBackgroundResource(R.drawable.hobby_bg)
                binding.coin3.setBackgroundResource(R.drawable.hobby_bg)
                binding.coin4.setBackgroundResource(R.drawable.hobby_bg)

                binding.coin2.setTextColor(Color.parseColor("#FFFFFF"))
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin1.setTextColor(it) }
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin3.setTextColor(it) }
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin4.setTextColor(it) }
            }
            2 -> {
                selectedCoin = 50
                binding.coin3.setBackgroundResource(R.drawable.hobby_bg_selected)
                binding.coin2.setBackgroundResource(R.drawable.hobby_bg)
                binding.coin1.setBackgroundResource(R.drawable.hobby_bg)
                binding.coin4.setBackgroundResource(R.drawable.hobby_bg)

                binding.coin3.setTextColor(Color.parseColor("#FFFFFF"))
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin2.setTextColor(it) }
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin1.setTextColor(it) }
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin4.setTextColor(it) }
            }
            3 -> {
                selectedCoin = 100
                binding.coin4.setBackgroundResource(R.drawable.hobby_bg_selected)
                binding.coin2.setBackgroundResource(R.drawable.hobby_bg)
                binding.coin3.setBackgroundResource(R.drawable.hobby_bg)
                binding.coin1.setBackgroundResource(R.drawable.hobby_bg)

                binding.coin4.setTextColor(Color.parseColor("#FFFFFF"))
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin2.setTextColor(it) }
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin3.setTextColor(it) }
                context?.getColor(R.color.colorPrimary)
                    ?.let { binding.coin1.setTextColor(it) }
            }
        }
    }
}
