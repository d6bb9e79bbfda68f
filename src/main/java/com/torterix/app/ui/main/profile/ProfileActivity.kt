/*
 * Shows another user's profile from the companion's profile: photo, name, description, title, a
 * hobby grid, a gallery grid and an optional audio note. Taps lead to other flows. Gallery cells
 * pass an image and the profile to GalleryActivity through its companion, the edit button opens a
 * MessageFragment set up through its own companion fields, and the menu offers block and report.
 * One MediaPlayer at a time lives in mediaPlayer, and the open MessageFragment is kept so image
 * picks and service events can reach it.
 */
package com.torterix.app.ui.main.profile

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import com.torterix.app.R
import com.torterix.app.adapters.hobby.HobbyAdapter
import com.torterix.app.adapters.profile.GalleryAdapter
import com.torterix.app.databinding.FragmentProfileBinding
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.User
import com.torterix.app.service.MessageService
import com.torterix.app.tools.BlockHelper
import com.torterix.app.tools.ImageSelectHelper
import com.torterix.app.tools.alertSuccess
import com.torterix.app.ui.base.LoadingActivity
import com.torterix.app.ui.main.HobbyItemDecoration
import com.torterix.app.ui.main.message.MessageFragment
import com.squareup.picasso.Picasso

class ProfileActivity: LoadingActivity() {


    lateinit var binding: FragmentProfileBinding
    /**
     * Holds at most one player; playNote, the stop tap and onDestroy each stop and release it
     * before setting it to null.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * Stays null until the edit button is tapped; afterwards the image picker and the onResume
     * listener forward to it.
     */
    var messageFragment: MessageFragment? = null
    lateinit var imageSelectHelper: ImageSelectHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FragmentProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A picked image goes to the open message fragment; with none open, the pick is dropped.
        imageSelectHelper = ImageSelectHelper(this) { _, uri, path ->
            messageFragment?.onImage(uri, path)
        }

        binding.back.setOnClickListener {
            onBackPressed()
        }

        binding.love.setOnClickListener {
            // The guard keeps a tap during playback from restarting the animation, and repeatCount
            // 0 plays it once.
            if (!binding.lottieAnimationView.isAnimating) {
                binding.lottieAnimationView.visibility = View.VISIBLE
                binding.lottieAnimationView.repeatCount = 0
                binding.lottieAnimationView.playAnimation()
            }
        }

        Picasso.get().load(profile?.pp).into(binding.imageView)
        binding.name.text = profile?.fullName()
        binding.desc.text = profile?.desc
        binding.title.text = profile?.title ?: "Profesyonel Model"

        binding.editProfile.setOnClickListener {
            // MessageFragment is configured through companion fields rather than arguments, so
            // each one is set before the instance is created and shown.
            MessageFragment.profile = null
            MessageFragment.profile = profile
            MessageFragment.messageDialog = null
            MessageFragment.forMatch = false
            messageFragment = MessageFragment()
            messageFragment!!.show(supportFragmentManager, "MessageFragment")
        }

        binding.menuIcon.setOnClickListener {
            openOptions()
        }



        initHobbies()

        initGallery()

        // The audio button appears only when the profile has a note; each tap either stops the
        // current playback or starts a fresh player from the beginning.
        if (profile?.audio_note != null) {
            binding.audioNote.visibility = View.VISIBLE
            binding.audioNote.setOnClickListener {
                if (mediaPlayer?.isPlaying == true) {
                    mediaPlayer?.stop()
                    mediaPlayer?.release()
                    mediaPlayer = null
                    binding.audioNote.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_note, 0)
                } else {
                    playNote(profile?.audio_note ?: "")
                }
            }
        } else {
            binding.audioNote.visibility = View.GONE
        }


    }

    fun playNote(url: String) {
        // Any earlier player is stopped and released first, so a replay never leaves two players
        // holding the audio.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        mediaPlayer = MediaPlayer().apply {
            setDataSource(url)
        }
        // prepareAsync() readies the source off the main thread; start() follows once it is ready,
        // and a source that fails goes to the player's error handling instead of throwing here.
        mediaPlayer?.setOnPreparedListener {
            it.start()
            // The icon follows the player's real state after start, so a player that did not begin
            // keeps the play icon rather than pause.
            if (it.isPlaying) {
                binding.audioNote.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pause_note, 0)
            } else {
                binding.audioNote.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_note, 0)
            }
        }
        mediaPlayer?.prepareAsync()
    }

    override fun onResume() {
        super.onResume()
        // Each notification from the running MessageService refreshes the open message fragment,
        // if there is one; when the service instance is null nothing is registered.
        MessageService.instance?.registerListener(Listener {
            messageFragment?.refresh()
        })
    }

    fun initHobbies() {
        val adapter = HobbyAdapter()
        adapter.canSelect = false
        // With a null profile or hobby list, the adapter's data keeps its default value.
        profile?.hobbies?.let {
            adapter.data = it
        }
        binding.rvInterests.adapter = adapter
        val layoutManager = GridLayoutManager(this, 2)
        binding.rvInterests.addItemDecoration(HobbyItemDecoration(8))
        binding.rvInterests.layoutManager = layoutManager

    }


    fun initGallery() {
        val list = listOf(R.mipmap.temp_pp_1, R.mipmap.temp_pp_2, R.mipmap.temp_pp_3, R.mipmap.temp_pp_4, R.mipmap.temp_pp_5, R.mipmap.temp_pp_6)
        val adapter = GalleryAdapter()
        adapter.data = list
        adapter.images = profile?.images
        binding.rvGallery.adapter = adapter
        binding.rvGallery.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(this, 3)
        binding.rvGallery.addItemDecoration(HobbyItemDecoration(12))
        binding.rvGallery.layoutManager = layoutManager
        // The placeholder tap clears selectedImage, so the gallery opens on its placeholder.
        adapter.listener = Listener {
            GalleryActivity.selectedImage = null
            GalleryActivity.profile = profile
            startActivity(Intent(this, GalleryActivity::class.java))
        }

        // A tap on a profile image opens the gallery with that image preselected, passing the same
        // profile so both grids show the same images.
        adapter.imageListener = Listener {
            GalleryActivity.selectedImage = it
            GalleryActivity.profile = profile
            startActivity(Intent(this, GalleryActivity::class.java))
        }

    }

    fun openOptions() {
        val popup = PopupMenu(this, binding.menuIcon)
        val menu = popup.menu
        // This is false when there is no current user, no blocked list or no matching id, so the
        // menu then offers blocking.
        val isBlocked = User.current?.blockedUsers?.contains(profile?._id) ?: false

        if (isBlocked) {
            menu.add("Engeli Kaldır")
        } else {
            menu.add("Engelle")
        }

        menu.add("Rapor Et")

        popup.setOnMenuItemClickListener {
            // Items are matched by title, so these strings must stay identical to the ones added
            // above; both block labels go to blockUser, and reporting only shows an alert.
            when (it.title) {
                "Engelle" -> {
                    blockUser()
                }
                "Engeli Kaldır" -> {
                    blockUser()
                }
                "Rapor Et" -> {
                    alertSuccess(this, "Profil Rapor Edildi")
                }
            }
            true
        }

        popup.show()

    }

    fun blockUser() {
        profile?.let {
            BlockHelper(this).block(it) {
                // The message is chosen by re-reading the blocked list after BlockHelper calls
                // back, so it reflects whatever state the call left behind.
                val blocked = User.current?.blockedUsers?.contains(it._id) == true
                alertSuccess(this, if (blocked) "Kullanıcı Engellendi" else "Kullanıcının Engeli Kaldırıldı")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    companion object {
        /**
         * Must be assigned before this activity starts, because onCreate and both init methods
         * read it; a null value leaves the text fields and grids empty or at their defaults.
         */
        var profile: Profile? = null
    }

}
