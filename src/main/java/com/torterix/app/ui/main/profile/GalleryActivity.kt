/*
 * Shows one large image above a three-column grid of the profile's images, and a tap on a grid
 * cell swaps the large image. The caller fills the companion's selectedImage and profile before
 * launching. onCreate reads selectedImage for the first image, and initGallery hands profile's
 * images to the adapter. The adapter calls back through listener or imageListener, and both paths
 * end in a setupSelectedImage overload that redraws binding.img.
 */
package com.torterix.app.ui.main.profile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.torterix.app.R
import com.torterix.app.adapters.profile.GalleryAdapter
import com.torterix.app.databinding.ActivityGalleryBinding
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.auth.Profile
import com.torterix.app.ui.main.HobbyItemDecoration
import com.squareup.picasso.Picasso

class GalleryActivity: AppCompatActivity() {

    lateinit var binding: ActivityGalleryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Picasso's into returns Unit, so the let result is non-null and the elvis fallback runs
        // only when selectedImage is null, showing the first bundled mipmap resource instead.
        selectedImage?.let {
            Picasso.get().load(it).into(binding.img)
        } ?: setupSelectedImage(R.mipmap.temp_pp_1)

        binding.back.setOnClickListener {
            onBackPressed()
        }

        initGallery()

    }

    fun initGallery() {
        val adapter = GalleryAdapter()
        val list = listOf(R.mipmap.temp_pp_1, R.mipmap.temp_pp_2, R.mipmap.temp_pp_3, R.mipmap.temp_pp_4, R.mipmap.temp_pp_5, R.mipmap.temp_pp_6)
        adapter.data = list
        adapter.images = profile?.images
        binding.recyclerView.adapter = adapter
        val layoutManager = GridLayoutManager(this, 3)
        binding.recyclerView.addItemDecoration(HobbyItemDecoration(16))
        binding.recyclerView.layoutManager = layoutManager

        adapter.listener = Listener {
            setupSelectedImage(it)
        }

        // imageListener yields the image string, so it routes to the Picasso overload below.
        adapter.imageListener = Listener {
            setupSelectedImage(it)
        }

    }

    fun setupSelectedImage(image: Int) {
        binding.img.setImageResource(image)
    }

    fun setupSelectedImage(image: String) {
       Picasso.get().load(image).into(binding.img)
    }

    /**
     * Process-wide state written by ProfileActivity just before it starts this activity; the
     * values stay until the next write and are not cleared when the gallery closes.
     */
    companion object {
        var selectedImage: String? = null
        var profile: Profile? = null
    }

}
