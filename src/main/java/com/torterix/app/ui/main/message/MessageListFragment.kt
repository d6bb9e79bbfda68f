package com.torterix.app.ui.main.message

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.torterix.app.adapters.MessageListAdapter
import com.torterix.app.adapters.profile.ActiveUserAdapter
import com.torterix.app.databinding.FragmentMessageListBinding
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.message.MessageDialog
import com.torterix.app.ui.auth.AuthViewModel

/**
 * The messages tab: a search box, a row of online users and the conversations.
 */
class MessageListFragment : Fragment() {
    var binding: FragmentMessageListBinding? = null
    val viewModel = AuthViewModel()
    val adapter = MessageListAdapter()
    val activeAdapter = ActiveUserAdapter()
    var messageFragment: MessageFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentMessageListBinding.inflate(inflater, container, false)
        viewModel.setup(requireContext())
        binding?.recyclerView?.layoutManager = LinearLayoutManager(context)
        binding?.recyclerView?.adapter = adapter
        binding?.rvActive?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        binding?.rvActive?.adapter = activeAdapter
        // MessageFragment works out the other person from the conversation.
        adapter.listener = Listener<MessageDialog> { open(it, null) }
        activeAdapter.listener = Listener<Profile> { open(null, it) }
        binding?.search?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                adapter.filter.filter(s)
            }
        })
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    // Opens the conversation sheet; MessageFragment reads its setup from its companion.
    fun open(dialog: MessageDialog?, profile: Profile?) {
        MessageFragment.messageDialog = dialog
        MessageFragment.profile = profile
        MessageFragment.forMatch = false
        // Closing the sheet reloads the list, so a read conversation's unread count goes.
        messageFragment = MessageFragment().also { it.onClose = { refresh() } }
        messageFragment!!.show(parentFragmentManager, "message")
    }

    /**
     * Forwards to the sheet this tab opened; a closed sheet ignores it.
     */
    fun onImage(uri: Uri?, path: String?) {
        messageFragment?.onImage(uri, path)
    }

    // Reloads the conversations and the online users; does nothing without a view.
    fun refresh() {
        if (binding == null) return
        viewModel.listDialogs {
            adapter.data = it
            adapter.originalData = it
            adapter.notifyDataSetChanged()
        }
        viewModel.listProfiles({
            activeAdapter.data = it?.filter { profile -> profile.online == true }
            activeAdapter.notifyDataSetChanged()
        }) {}
    }
}
