/*
 * Shows a randomly chosen other user as a match and lets the current user open a message dialog to
 * them. onCreateView wires the buttons: next either searches through findProfile or, once
 * selectedProfile is set, opens MessageFragment through showNewMessage; cancel drops the choice
 * and searches again. findProfile asks AuthViewModel for profiles, filters out blocked ones and
 * hands a random survivor to showProfile, which fills the card. selectedProfile is the shared
 * state that decides what next does, and messageFragment is kept so image picks and refreshes
 * reach the open dialog.
 */
package com.torterix.app.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieDrawable
import com.torterix.app.R
import com.torterix.app.databinding.FragmentMatchBinding
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.User
import com.torterix.app.tools.alertError
import com.torterix.app.tools.alertSuccess
import com.torterix.app.tools.setPp
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.auth.account_select.AccountSelectActivity
import com.torterix.app.ui.auth.register.delay
import com.torterix.app.ui.main.message.MessageFragment
import com.squareup.picasso.Picasso

class MatchFragment : Fragment() {
    var binding: FragmentMatchBinding? = null
    /**
     * Non-null only while a found profile is on screen; the next button reads it to choose between
     * messaging and searching.
     */
    var selectedProfile: Profile? = null
    /**
     * Grows by one on every successful search, so the same profile can appear more than once.
     */
    var matchedProfiles: ArrayList<Profile> = ArrayList()

    /**
     * Needs setup with a context before listProfiles is called, which onCreateView does before any
     * button can be tapped.
     */
    var viewModel = AuthViewModel()
    var messageFragment: MessageFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentMatchBinding.inflate(inflater, container, false)
        viewModel.setup(requireContext())

        binding?.next?.setOnClickListener {
            if (selectedProfile != null) {
                showNewMessage()
            } else {
                findProfile()
            }
        }

        binding?.cancel?.setOnClickListener {
            binding?.textView14?.visibility = View.GONE
            selectedProfile = null
            findProfile()
        }

        // The report link starts hidden and only showProfile makes it visible; a tap with no
        // selection does nothing.
        binding?.textView14?.visibility = View.GONE
        binding?.textView14?.setOnClickListener {
            if (selectedProfile != null) {
                alertSuccess(requireActivity(), "Kullanıcı rapor edildi.")
            }
        }

        binding?.img?.setPp(User.current?.profile())

        return binding?.root
    }

    /**
     * Passed on to the open message dialog; ignored when none has been shown yet.
     */
    fun onImage(uri: Uri?, path: String?) {
        messageFragment?.onImage(uri, path)
    }

    fun showNewMessage() {
        // MessageFragment takes its target from these shared fields, so they must be set before
        // the new instance is created and shown.
        MessageFragment.messageDialog = null
        MessageFragment.profile = this.selectedProfile
        MessageFragment.forMatch = true

        messageFragment = MessageFragment()
        messageFragment!!.show(parentFragmentManager, "message")
    }

    fun findProfile() {
        binding?.img2?.setImageResource(R.drawable.search_match_empty)

        binding?.animationView?.playAnimation()
        binding?.animationView?.repeatCount = LottieDrawable.INFINITE
        binding?.animationView?.repeatMode = LottieDrawable.RESTART
        binding?.animationView?.visibility = View.VISIBLE

        binding?.next?.text = "Eşleşme Bul"

        binding?.textView9?.text = "Yeni bir eşleşme bulmak için arayın."

        // The search animation keeps playing until the block passed to 3000L.delay runs and the
        // list is fetched.
        3000L.delay {
            viewModel.listProfiles({
                // Keep only profiles the current user has not blocked
                val profiles = it?.filter {
                    (User.current != null) &&
                    (User.current?.profile() != null) &&
                    (User.current?.profile()?.blockedUsers != null) &&
                    !User.current?.profile()?.blockedUsers?.contains(it._id)!!
                }

                // A profile survives the filter only if the current user, its profile and
                // blockedUsers are all non-null and its _id is not in blockedUsers, so if any of
                // these is null the list comes out empty; a null list also counts as size 0 and
                // ends up in the no-match branch.
                if ((profiles?.size ?: 0) > 0) {
                    // With three survivors each has a one-in-three chance, and the same profile
                    // can come up on consecutive searches.
                    val profile: Profile? = profiles?.random()

                    showProfile(profile)

                    selectedProfile = profile
                    binding?.animationView?.visibility = View.GONE
                    binding?.animationView?.pauseAnimation()
                    matchedProfiles.add(profile!!)
                    binding?.cancel?.visibility = View.VISIBLE
                    binding?.animationView2?.visibility = View.VISIBLE
                    binding?.animationView2?.playAnimation()
                } else {
                    selectedProfile = null
                    binding?.animationView?.visibility = View.GONE
                    binding?.animationView?.pauseAnimation()
                    binding?.animationView2?.visibility = View.GONE
                    binding?.animationView2?.pauseAnimation()

                    binding?.img2?.setImageResource(R.drawable.search_question_mark)

                    binding?.textView9?.text = "Yeni bir eşleşme bulmak için arayın."
                    binding?.textView14?.visibility = View.GONE
                }
            }, {
                // When the fragment has no activity the error is dropped and no redirect happens;
                // otherwise the user is sent to account selection after 1000L.delay, with activity
                // checked again because it may detach meanwhile.
                alertError(activity ?: return@listProfiles, it)

                1000L.delay {
                    activity?.let { startActivity(Intent(it, AccountSelectActivity::class.java)) }
                }
            })
        }
    }

    fun showProfile(profile: Profile?) {
        // Replaces the placeholder image that findProfile set on img2.
        Picasso.get()
            .load(profile?.pp)
            .into(binding?.img2)

        binding?.next?.text = "Merhaba de"

        binding?.textView9?.text = "Yeni bir eşleşme yakaladın!"
        binding?.textView14?.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()

        selectedProfile = null
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clearing the selection means a recreated view starts in search mode rather than
        // messaging a profile it no longer shows.
        selectedProfile = null
    }

    fun refresh() {
        // Only the open dialog is refreshed; the match card stays as it is.
        messageFragment?.refresh()
    }
}
