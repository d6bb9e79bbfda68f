/*
 * Drives SplashScreen against the stub server in three starting states and checks where each
 * leads. A first run goes to the intro slides, a later signed-out run goes to account selection,
 * and a signed-in run goes to the main screen with the user reloaded and the socket connected.
 * Each test launches the splash and waits until it has asked for an activity. It then uses next to
 * start that activity as Android would.
 */
package com.torterix.app.ui

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.torterix.app.AppTest
import com.torterix.app.R
import com.torterix.app.MainActivity
import com.torterix.app.model.auth.User
import com.torterix.app.service.MessageService
import com.torterix.app.tools.isFirst
import com.torterix.app.tools.saveFirst
import com.torterix.app.ui.auth.account_select.AccountSelectActivity
import com.torterix.app.ui.auth.intro.IntroActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SplashScreenTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns only once the splash has asked for its next screen, which may come after a server
     * call.
     */
    private fun launch() = Robolectric.buildActivity(SplashScreen::class.java).setup().get().also {
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
    }

    @Test
    fun firstRunShowsTheIntroSlidesFromTheServer() {
        launch()
        val intro = next(IntroActivity::class.java)
        waitFor { intro.list.isNotEmpty() }
        assertEquals("Yeni insanlarla tanış", intro.binding.title.text.toString())
        val pages = intro.binding.rvSlider.getChildAt(0) as RecyclerView
        // Waits until the first page's image has loaded, not just until the page exists.
        waitFor { pages.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageView>(R.id.img)?.drawable != null }
        // After the intro has been reached, the first-run flag reads false.
        assertFalse(isFirst(app))
        // Runs the slider setup again on an empty list; the test passes as long as that doesn't
        // throw.
        intro.list = listOf()
        intro.initSlider() // an empty slider list
    }

    @Test
    fun laterRunSignedOutOpensAccountSelect() {
        saveFirst(app, false)
        assertTrue(launch().isFinishing) // Back leaves the app, not a blank splash
        next(AccountSelectActivity::class.java)
    }

    @Test
    fun signedInReloadsTheUserAndOpensMainWithTheSocketConnected() {
        signIn("5551112233")
        // Clears the in-memory user so the splash has to load it again from the saved sign-in.
        User.current = null
        launch()
        next(MainActivity::class.java)
        assertEquals("Ayşe", User.current?.name)
        waitFor { MessageService.instance?.connected == true }
    }
}
