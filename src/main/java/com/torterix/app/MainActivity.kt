package com.torterix.app

import android.net.Uri
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.torterix.app.databinding.ActivityMainBinding
import com.torterix.app.service.MessageService
import com.torterix.app.tools.ImageSelectHelper
import com.torterix.app.tools.ViewPagerAdapter
import com.torterix.app.ui.base.LoadingActivity
import com.torterix.app.ui.main.HomeFragment
import com.torterix.app.ui.main.MatchFragment
import com.torterix.app.ui.main.MyProfileFragment
import com.torterix.app.ui.main.message.MessageListFragment

/**
 * The signed-in screen: four tabs in a ViewPager, switched by the bottom navigation.
 */
class MainActivity : LoadingActivity() {
    companion object {
        /**
         * What the next picked image is for: 2 profile photo, 3 gallery, 1 a chat photo.
         */
        var imageFor = 0
    }

    lateinit var binding: ActivityMainBinding
    lateinit var imageSelectHelper: ImageSelectHelper
    val homeFragment = HomeFragment()
    val matchFragment = MatchFragment()
    val messageListFragment = MessageListFragment()
    val myProfileFragment = MyProfileFragment()
    // Menu item ids in page order
    private val tabs = listOf(R.id.nav_home, R.id.nav_match, R.id.nav_messages, R.id.nav_profile)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        imageSelectHelper = ImageSelectHelper(this) { _, uri, path -> onImage(uri, path) }

        binding.viewPager.adapter = ViewPagerAdapter(
            supportFragmentManager,
            listOf(homeFragment, matchFragment, messageListFragment, myProfileFragment)
        )
        binding.bottomNav.setOnItemSelectedListener {
            binding.viewPager.currentItem = tabs.indexOf(it.itemId)
            true
        }
        binding.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                binding.bottomNav.menu.getItem(position).isChecked = true
            }
        })
    }

    fun onImage(uri: Uri?, path: String?) {
        if (imageFor == 2 || imageFor == 3) {
            myProfileFragment.onImage(uri, path)
        } else {
            // Only a sheet that is still open takes the image.
            matchFragment.onImage(uri, path)
            messageListFragment.onImage(uri, path)
        }
    }

    // My profile asks for camera and storage through this activity: hand the answer on.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (imageFor == 2 || imageFor == 3) myProfileFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Socket callbacks come off the main thread.
        MessageService.instance?.registerListener {
            runOnUiThread {
                matchFragment.refresh()
                messageListFragment.messageFragment?.refresh()
                messageListFragment.refresh()
            }
        }
        MessageService.instance?.setOnline()
    }
}
