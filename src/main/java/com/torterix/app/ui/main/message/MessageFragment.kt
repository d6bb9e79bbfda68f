package com.torterix.app.ui.main.message

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.torterix.app.MainActivity
import com.torterix.app.adapters.MessageAdapter
import com.torterix.app.adapters.gift.GiftAdapter
import com.torterix.app.databinding.FragmentMessageBinding
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.ReadMessageRequest
import com.torterix.app.model.auth.User
import com.torterix.app.model.message.Gift
import com.torterix.app.model.message.Message
import com.torterix.app.model.message.MessageDialog
import com.torterix.app.model.message.NewMessage
import com.torterix.app.service.MessageService
import com.torterix.app.tools.FileHelper
import com.torterix.app.tools.SendCoinFragment
import com.torterix.app.tools.setPp
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.main.profile.ProfileActivity

/**
 * A conversation as a bottom sheet. Set the companion fields before creating it; they are read
 * once, when the sheet is made.
 */
class MessageFragment : BottomSheetDialogFragment() {
    companion object {
        var messageDialog: MessageDialog? = null
        var profile: Profile? = null
        // True pre-fills the text field with a greeting
        var forMatch = false
    }

    var binding: FragmentMessageBinding? = null
    val viewModel = AuthViewModel()
    val adapter = MessageAdapter()
    // The other person: the given profile, or the side of the dialog that is not me
    val other: Profile? = profile ?: messageDialog?.let {
        if (it.user1?._id == User.current?._id) it.user2 else it.user1
    }
    private val greet = forMatch
    // Called when the sheet closes, so the opener can reload what it shows
    var onClose: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val b = FragmentMessageBinding.inflate(inflater, container, false)
        binding = b
        viewModel.setup(requireContext())
        b.name.text = other?.fullName()
        b.img.setPp(other)

        adapter.senderId = User.current?._id
        adapter.onSendClick = {
            SendCoinFragment.message = it
            SendCoinFragment().apply { listener = Listener<Message> { refresh() } }
                .show(childFragmentManager, "sendCoin")
        }
        b.recyclerView.layoutManager = LinearLayoutManager(context)
        b.recyclerView.adapter = adapter

        if (greet) b.message.setText("Merhaba")
        b.send.setOnClickListener {
            val text = b.message.text.toString().trim()
            if (text.isNotEmpty()) {
                send(NewMessage().apply { message = text })
                b.message.setText("")
            }
        }
        b.photo.setOnClickListener {
            MainActivity.imageFor = 1
            val host = activity
            val helper = if (host is MainActivity) host.imageSelectHelper
            else (host as? ProfileActivity)?.imageSelectHelper
            helper?.startCrop(false, true)
        }

        // A gift the sender can't pay is refused by the server with an empty answer.
        val gifts = GiftAdapter()
        gifts.listener = Listener<Gift> { g -> send(NewMessage().apply { gift = g._id }) }
        b.rvGifts.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        b.rvGifts.adapter = gifts
        viewModel.listGifts {
            gifts.list = it
            gifts.notifyDataSetChanged()
        }

        refresh()
        return b.root
    }

    // Opened expanded, so the gift row and the input row are in view at once.
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onClose?.invoke()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    // Sends over the socket; the answer comes back through the host's new-message listener.
    private fun send(message: NewMessage) {
        message.receiver = other?._id
        MessageService.instance?.newMessage(message)
    }

    /**
     * Uploads the picked photo and sends it; a sheet that is no longer shown ignores it.
     */
    fun onImage(uri: Uri?, path: String?) {
        if (!isAdded) return
        FileHelper(requireActivity()).uploadPhoto(uri, path, "message") {
            it?.url?.let { url -> send(NewMessage().apply { image = url }) }
        }
    }

    // Reloads the messages, scrolls to the last one and marks them read; safe without a view.
    fun refresh() {
        val id = other?._id
        if (!isAdded || binding == null || id == null) return
        viewModel.listMessages(id) {
            adapter.messages = it
            adapter.notifyDataSetChanged()
            // After the data change, so the layout manager scrolls over the new items
            binding?.recyclerView?.post {
                if (adapter.itemCount > 0) binding?.recyclerView?.scrollToPosition(adapter.itemCount - 1)
            }
        }
        MessageService.instance?.read(ReadMessageRequest().apply { user = id })
    }
}
