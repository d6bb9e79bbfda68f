/*
 * Holds helpers shared with other test classes and the tests for the main tabs, the profile and
 * the gallery. alert and menu read and drive views from outside, png makes image files, me asks
 * the server for the signed-in user, and pick answers the image picker with a picture. Each test
 * signs in before building an activity, acts through fragment bindings and waits with waitFor on
 * answers from the server.
 */
package com.torterix.app.ui.main

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.tapadoo.alerter.Alert
import com.torterix.app.AppTest
import com.torterix.app.MainActivity
import com.torterix.app.R
import com.torterix.app.adapters.profile.ProfileAdapter
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.User
import com.torterix.app.model.message.Message
import com.torterix.app.tools.SendCoinFragment
import com.torterix.app.tools.getAuthToken
import com.torterix.app.tools.saveAuth
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.auth.account_select.AccountSelectActivity
import com.torterix.app.ui.main.filter.FilterFragment
import com.torterix.app.ui.main.message.BuyTokenActivity
import com.torterix.app.ui.main.message.MessageFragment
import com.torterix.app.ui.main.profile.GalleryActivity
import com.torterix.app.ui.main.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/**
 * Gives null while no Alerter view with Alert.TAG is attached to the content view, so callers can
 * wait for alert(a) != null.
 */
fun alert(a: Activity) =
    a.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<Alert>(Alert.TAG)?.text?.text?.toString()

/**
 * Uses the popup shown most recently and calls its item listener directly. first throws if no item
 * has exactly this title.
 */
fun menu(title: String) = ShadowPopupMenu.getLatestPopupMenu().let { p ->
    shadowOf(p).onMenuItemClickListener.onMenuItemClick((0 until p.menu.size()).map(p.menu::getItem).first { it.title == title })
}

/**
 * Writes a w by h ARGB bitmap as PNG to a new temp file. Width and height let callers tell images
 * apart after loading.
 */
fun png(w: Int, h: Int) = File.createTempFile("img", ".png").apply {
    outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** The signed-in user as the server has it now. */
fun AppTest.me(): User {
    // The callback fills u from another thread or a later loop turn, so waitFor polls until it is
    // set before u!! is read.
    var u: User? = null
    AuthViewModel().apply { setup(getApplication()) }.getMe { u = it }
    waitFor { u != null }
    return u!!
}

/** Picks the camera or the gallery in the shown ImagePickerDialog and answers the started intent with a picture. */
fun AppTest.pick(a: Activity, fm: FragmentManager, camera: Boolean): Intent {
    // Both permissions are granted before the click, so the picker can go straight to starting its
    // intent.
    shadowOf(getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
    waitFor { fm.findFragmentByTag("ImagePickerDialog")?.view != null }
    fm.findFragmentByTag("ImagePickerDialog")!!.requireView().findViewById<View>(if (camera) R.id.camera else R.id.gallery).performClick()
    // The intent started for a result is answered with RESULT_OK. The camera gets a 3 by 3 bitmap
    // under the data extra, and the gallery gets a file URI of a 3 by 3 PNG.
    val started = shadowOf(a).nextStartedActivityForResult.intent
    shadowOf(a).receiveResult(started, Activity.RESULT_OK,
        if (camera) Intent().putExtra("data", Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)) else Intent().setData(Uri.fromFile(png(3, 3))))
    return started
}

class MainScreensTest : AppTest() {
    /**
     * Signing in first makes MainActivity start with a stored user.
     */
    private fun main(phone: String): MainActivity {
        signIn(phone)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun homeGridFollowsTheFilterAndHidesBlockedUsers() {
        // signIn returns the signed-in user, and u4 is blocked locally before MainActivity starts,
        // so home loads with that list in place.
        signIn("5551112233").blockedUsers = listOf("u4")
        val h = Robolectric.buildActivity(MainActivity::class.java).setup().get().homeFragment
        val b = h.binding!!
        // Names are sorted, so the order in which the server sends profiles does not matter.
        fun shown() = (b.recyclerView.adapter as ProfileAdapter).data!!.map { "${it.name}" }.sorted()
        // Opens the filter sheet, clicks a gender choice, sets the lowest age, applies it, and
        // waits until the sheet is gone before reading the grid.
        fun choose(id: Int, min: Int): List<String> {
            b.filter.performClick()
            waitFor { h.childFragmentManager.findFragmentByTag("filter")?.view != null }
            (h.childFragmentManager.findFragmentByTag("filter") as FilterFragment).binding!!.run {
                root.findViewById<View>(id).performClick()
                ageSeekbar.currentMinValue = min
                filter.performClick()
            }
            waitFor { h.childFragmentManager.findFragmentByTag("filter") == null }
            return shown()
        }
        waitFor { b.recyclerView.adapter != null }
        // As u1, with u4 blocked, only the two other seeded users remain.
        assertEquals(listOf("Mehmet", "Zeynep"), shown())
        assertEquals(listOf("Zeynep"), choose(R.id.woman, 18))
        assertEquals(listOf("Mehmet"), choose(R.id.man, 18))
        assertEquals(listOf("Mehmet", "Zeynep"), choose(R.id.all, 18))
        // Raising the lowest age to 35 leaves one of the two.
        assertEquals(listOf("Zeynep"), choose(R.id.all, 35))
        // The age is set back to 18 while the gender changes, so only gender decides here.
        assertEquals(listOf("Mehmet"), choose(R.id.man, 18))
        b.filter.performClick()
        waitFor { h.childFragmentManager.findFragmentByTag("filter")?.view != null }
        (h.childFragmentManager.findFragmentByTag("filter") as FilterFragment).binding!!.run {
            clear.performClick()
            // Clear alone restores the full grid, even before the filter is applied.
            assertEquals(listOf("Mehmet", "Zeynep"), shown())
            filter.performClick()
        }
        assertEquals(listOf("Mehmet", "Zeynep"), shown())
    }

    @Test
    fun matchFindsAProfileThenOpensTheGreetingSheet() {
        val a = main("5553334455")
        // Four pages. The match item selects page 1 and the profile item page 3 (see
        // myProfileSavesDescPhotoAndGalleryThenLogsOut).
        assertEquals(4, a.binding.viewPager.adapter!!.count)
        a.binding.bottomNav.selectedItemId = R.id.nav_match
        assertEquals(1, a.binding.viewPager.currentItem)
        val m = a.matchFragment
        // The first click waits for a profile to load, and the second opens the message sheet
        // tagged message for that profile.
        m.binding!!.next.performClick()
        waitFor { m.selectedProfile != null }
        m.binding!!.next.performClick()
        waitFor { (a.supportFragmentManager.findFragmentByTag("message") as? MessageFragment)?.binding != null }
        val s = (a.supportFragmentManager.findFragmentByTag("message") as MessageFragment).binding!!
        assertEquals("Merhaba", s.message.text.toString())
        // The sheet is prefilled with a greeting and the chosen profile's full name.
        assertEquals(m.selectedProfile!!.fullName(), s.name.text.toString())
    }

    @Test
    fun myProfileSavesDescPhotoAndGalleryThenLogsOut() {
        val a = main("5552223344")
        a.binding.bottomNav.selectedItemId = R.id.nav_profile
        assertEquals(3, a.binding.viewPager.currentItem)
        val f = a.myProfileFragment
        val b = f.binding!!
        // The first click opens the description for editing and the second saves it to the server.
        b.editDesc.performClick()
        b.descEdit.setText("Yeni açıklama")
        b.editDesc.performClick()
        waitFor { me().desc == "Yeni açıklama" }
        b.changePp.performClick()
        // The profile picture goes through the gallery branch and the extra photo through the
        // camera branch.
        pick(a, f.childFragmentManager, false)
        waitFor { me().pp?.contains("/uploads/") == true }
        b.addPhoto.performClick()
        pick(a, f.childFragmentManager, true)
        waitFor { me().images!!.size == 2 } // one from the seed
        b.options.performClick()
        // Logging out clears the stored token and leads to the account selection screen.
        menu("Çıkış Yap")
        assertNull(getAuthToken(a))
        next(AccountSelectActivity::class.java)
    }

    @Test
    fun tooFewCoinsLeadToTheShopWhichAnswersUnpaid() {
        val a = main("5554445566")
        // SendCoinFragment reads a static message, so it is set before the fragment is shown.
        SendCoinFragment.message = Message()
        val s = SendCoinFragment().apply { show(a.supportFragmentManager, "sendCoin") }
        waitFor { s.view != null }
        // This seeded user has no coins, so buying opens the buy-coin dialog instead of sending.
        s.binding.buy.performClick()
        waitFor { a.supportFragmentManager.findFragmentByTag("buyCoinDialog")?.view != null }
        val d = a.supportFragmentManager.findFragmentByTag("buyCoinDialog")!!.requireView()
        assertEquals("Yeterli jetonunuz yok. Hemen satınal.", d.findViewById<TextView>(R.id.message).text.toString())
        d.findViewById<View>(R.id.buy).performClick()
        val shop = next(BuyTokenActivity::class.java)
        val rv = shop.binding.recyclerView
        waitFor { rv.findViewHolderForAdapterPosition(2) != null }
        // Picking the first package in the shop ends in a payment failure alert.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { alert(shop) != null }
        assertEquals("Ödeme alınamadı", alert(shop))
    }

    @Test
    fun profileBlockThenUnblock() {
        signIn("5551112233")
        // ProfileActivity takes its profile from this static field, so it must be set before the
        // activity is built.
        ProfileActivity.profile = Profile().apply { _id = "u2"; name = "Mehmet" }
        val a = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // Blocks and then unblocks u2. After each step, the alert text, the local blocked list and
        // the server's list must agree.
        for ((item, list, done) in listOf(Triple("Engelle", listOf("u2"), "Kullanıcı Engellendi"),
                Triple("Engeli Kaldır", listOf(), "Kullanıcının Engeli Kaldırıldı"))) {
            a.binding.menuIcon.performClick()
            menu(item)
            waitFor { alert(a) == done }
            assertEquals(list, User.current?.blockedUsers)
            assertEquals(list, me().blockedUsers)
        }
    }

    @Test
    fun galleryShowsTheChosenImage() {
        // Uploads two PNGs that are 3 and 4 pixels wide, so the width of the loaded image shows
        // which one is displayed.
        val urls = listOf(3, 4).map { w ->
            var url: String? = null
            AuthViewModel().apply { setup(getApplication()) }.uploadImage(png(w, 5), "test") { url = it?.url }
            waitFor { url != null }
            url!!
        }
        ProfileActivity.profile = Profile().apply { _id = "u3"; images = ArrayList(urls) }
        val rv = Robolectric.buildActivity(ProfileActivity::class.java).setup().get().binding.rvGallery
        waitFor { rv.findViewHolderForAdapterPosition(1) != null }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val img = next(GalleryActivity::class.java).binding.img
        assertEquals(urls[1], GalleryActivity.selectedImage)
        waitFor { img.drawable != null }
        // A width of 4 proves that the second image, not the first, reached the gallery.
        assertEquals(4, (img.drawable as BitmapDrawable).bitmap.width)

        ProfileActivity.profile = Profile().apply { _id = "u4" } // no pictures: placeholders
        val placeholders = Robolectric.buildActivity(ProfileActivity::class.java).setup().get().binding.rvGallery
        waitFor { placeholders.findViewHolderForAdapterPosition(0) != null }
        placeholders.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        next(GalleryActivity::class.java)
        // A placeholder opens the gallery with no selected image.
        assertNull(GalleryActivity.selectedImage)
    }

    @Test
    fun screensLeftBeforeTheirAnswerArrivesDoNotCrash() {
        // saveAuth stores the user with an unusable token, so every request the screens make
        // fails.
        saveAuth(getApplication(), signIn("5553334455").apply { token = "expired" }) // every call fails
        val c = Robolectric.buildActivity(MainActivity::class.java).setup() // home asks for profiles
        c.get().matchFragment.binding!!.next.performClick() // match asks 3 s later
        c.get().binding.bottomNav.selectedItemId = R.id.nav_profile
        c.get().myProfileFragment.binding!!.editDesc.performClick()
        c.get().myProfileFragment.binding!!.editDesc.performClick() // saves the description
        // The activity is destroyed while those requests are still pending. The test passes if no
        // late answer throws during the wait that follows.
        c.pause().stop().destroy()
        val end = System.currentTimeMillis() + 1500
        waitFor { System.currentTimeMillis() > end } // about 5 s of the app's clock
    }
}
