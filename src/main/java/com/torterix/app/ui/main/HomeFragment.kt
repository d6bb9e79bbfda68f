/*
 * Shows a two-column grid of profiles. The list is fetched again on every resume, then narrowed by
 * age range, blocked users and gender. The filter settings are kept in this fragment's fields. The
 * filter dialog is seeded through fields on FilterFragment itself and hands new values back
 * through its listener, which filters the cached list again without fetching. While fetching, the
 * root view is hidden and the host's overlay is shown if the host is a LoadingActivity. On failure
 * an error alert appears, and after 1000 ms account selection opens.
 */
package com.torterix.app.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.torterix.app.adapters.profile.ProfileAdapter
import com.torterix.app.databinding.FragmentHomeBinding
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.User
import com.torterix.app.tools.alertError
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.auth.account_select.AccountSelectActivity
import com.torterix.app.ui.auth.register.delay
import com.torterix.app.ui.base.LoadingActivity
import com.torterix.app.ui.main.filter.FilterFragment
import com.torterix.app.ui.main.profile.ProfileActivity

class HomeFragment : Fragment() {
    /**
     * Nullable, and every access uses safe calls, so callbacks that arrive after the view is gone
     * do nothing.
     */
    var binding: FragmentHomeBinding? = null
    /**
     * The last unfiltered result from listProfiles. filter() works on this list.
     */
    var list = listOf<Profile>()
    /**
     * Gender code: 0 and 3 turn off gender filtering in filter().
     */
    var gender = 0
    var minAge = 18
    var maxAge = 65
    var filtering = false
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentHomeBinding.inflate(inflater)
        binding?.filter?.setOnClickListener {
            val filterFragment = FilterFragment()
            FilterFragment.gender = gender
            FilterFragment.minAge = minAge
            FilterFragment.maxAge = maxAge
            // The dialog's result replaces all three settings, and the grid is rebuilt from the
            // cached list.
            filterFragment.listener = Listener {
                gender = it.gender
                minAge = it.minAge
                maxAge = it.maxAge
                filtering = true
                initData()
            }
            filterFragment.show(childFragmentManager, "filter")
        }
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        // Fetching here means that returning from ProfileActivity reloads the profiles.
        getProfiles()
    }

    fun getProfiles() {
        // A fresh view model is created and set up with the context on each fetch.
        val model = AuthViewModel()
        model.setup(requireContext())
        (requireActivity() as? LoadingActivity)?.showLoading()
        binding?.root?.visibility = View.GONE
        // A null success result leaves the previous list and grid unchanged.
        model.listProfiles({
            binding?.root?.visibility = View.VISIBLE
            (activity as? LoadingActivity)?.hideLoading()
            it?.let { list ->
                this.list = list
                initData()
            }
        }) {
            (activity as? LoadingActivity)?.hideLoading()
            // Nothing is shown once this screen has been left.
            alertError(activity ?: return@listProfiles, it)
            // Checked again after 1000 ms, so account selection opens only if the fragment is
            // still attached.
            delay(1000) {
                activity?.let { startActivity(Intent(it, AccountSelectActivity::class.java)) }
            }
        }
    }


    // Keeps profiles in the age range that are not blocked and match the selected gender (0 or 3 = any)
    fun filter(): List<Profile> {
        with(list) {
            val array = ArrayList<Profile>()
            forEach { profile ->
                if (profile.age in (minAge..maxAge)) {
                    // Comparing with != true keeps the profile when there is no current user or no
                    // blocked list.
                    if (User.current?.blockedUsers?.contains(profile._id) != true) {
                        if (gender != 0 && gender != 3) {
                            // When a gender is selected, a profile with a null gender is dropped.
                            // For example, gender 1 keeps only profiles whose gender is 1.
                            profile.gender?.let {
                                if (it == this@HomeFragment.gender
                                ) {
                                    array.add(profile)
                                }
                            }
                        } else {
                            array.add(profile)
                        }
                    }
                }
            }
            return array
        }
    }

    private fun initData() {

        // A new adapter replaces the old one on every call, along with a new layout manager.
        val adapter = ProfileAdapter()
        adapter.data = filter()
        // The empty view is shown only when no profile passes the filter.
        binding?.emptyView?.visibility = if (adapter.data?.size == 0) View.VISIBLE else View.GONE
        binding?.recyclerView?.adapter = adapter
        binding?.recyclerView?.setHasFixedSize(true)
        binding?.recyclerView?.layoutManager = GridLayoutManager(context, 2)
        adapter.listener = Listener {
            // The tapped profile is handed over through ProfileActivity's shared field before the
            // activity starts.
            ProfileActivity.profile = it
            startActivity(Intent(context,ProfileActivity::class.java))


        }
    }


}
