/*
 * Loads every hobby from the server, marks the ones whose ids match the current user's hobbies,
 * and shows them in a three-column grid that lets the user select items. Save reads isSelected
 * from the same Hobby objects that were handed to the adapter. It sends only the selected ones in
 * a profile update, then reloads the user before closing. The list field links the two steps: save
 * works on whatever loadHobbies last stored.
 */
package com.torterix.app.ui.auth.register

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import com.torterix.app.adapters.hobby.HobbyAdapter
import com.torterix.app.databinding.ActivityAddHobbyBinding
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.User
import com.torterix.app.model.profile.Hobby
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.base.LoadingActivity
import com.torterix.app.ui.main.HobbyItemDecoration

/**
 * Lists every hobby the server knows, with mine marked; a tap toggles one and save replaces my
 * hobbies with the marked ones.
 */
class AddHobbyActivity : LoadingActivity() {
    lateinit var binding: ActivityAddHobbyBinding
    private val authViewModel = AuthViewModel()
    private val adapter = HobbyAdapter()
    /**
     * Empty until the server answers, so a save before that sends no hobbies.
     */
    private var list: List<Hobby> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddHobbyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        authViewModel.setup(this)
        adapter.canSelect = true
        binding.recyclerView.layoutManager = GridLayoutManager(this, 3)
        binding.recyclerView.addItemDecoration(HobbyItemDecoration(8))
        binding.recyclerView.adapter = adapter
        binding.back.setOnClickListener { finish() }
        binding.save.setOnClickListener { save() }
        loadHobbies()
    }

    private fun loadHobbies() {
        // With no signed-in user or no hobbies this is empty, and nothing starts marked.
        val mine = User.current?.hobbies?.map { it._id } ?: emptyList()
        showLoading()
        authViewModel.listHobbies {
            hideLoading()
            // A null answer gives an empty grid rather than keeping an earlier list.
            list = it ?: emptyList()
            // A hobby is marked when its _id is among mine. For example, mine [a, c] marks a and c
            // out of a, b, c.
            list.forEach { hobby -> hobby.isSelected = hobby._id in mine }
            adapter.data = list
            adapter.notifyDataSetChanged()
        }
    }

    private fun save() {
        showLoading()
        // Only the id and the hobbies are set, so the update carries the replacement hobby list
        // for this user.
        val profile = Profile().apply {
            _id = User.current?._id
            hobbies = list.filter { it.isSelected }
        }
        // The user is reloaded whatever the answer, so the profile screen shows what the server keeps.
        authViewModel.updateProfile(profile) {
            User.current?.update(this) {
                hideLoading()
                finish()
            }
        }
    }
}
