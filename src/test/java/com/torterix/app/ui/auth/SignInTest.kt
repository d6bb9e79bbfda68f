/*
 * Walks the sign-in screens against the stub server: the intro pages, the account-select buttons,
 * phone login with its field checks, Google sign-in gated by the terms screen, and the two-step
 * password reset. Activities are built with Robolectric and driven with performClick. Each screen
 * a click asks for is started with next, which fails if a different screen was asked for. The
 * alert helper reads the text of the alert view inside the activity's content, so each check sees
 * the alert currently shown.
 */
package com.torterix.app.ui.auth

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.tapadoo.alerter.Alert
import com.torterix.app.AppTest
import com.torterix.app.MainActivity
import com.torterix.app.R
import com.torterix.app.model.auth.User
import com.torterix.app.tools.getUser
import com.torterix.app.ui.auth.account_select.AccountSelectActivity
import com.torterix.app.ui.auth.intro.IntroActivity
import com.torterix.app.ui.auth.login.LoginActivity
import com.torterix.app.ui.auth.register.RegisterActivity
import com.torterix.app.ui.auth.resetPassword.ResetPasswordActivity
import com.torterix.app.ui.auth.terms.TermsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Null when no alert is in the content view.
     */
    private fun alert(a: Activity) =
        a.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<Alert>(Alert.TAG)?.text?.text?.toString()
    private fun waitStarted() = waitFor { shadowOf(app).peekNextStartedActivity() != null }

    @Before
    fun flags() {
        LoginActivity.login_with_google = false
        TermsActivity.forGoogle = false
        TermsActivity.accepted = false
    }

    @Test
    fun introSlidesFromTheServerLeadToAccountSelect() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // The stub serves three slides, and the clicks below move to the last one.
        waitFor { intro.list.size == 3 }
        intro.binding.next.performClick()
        intro.binding.next.performClick()
        // Two clicks from page 0 land on page 2, and the title follows the page.
        assertEquals(2, intro.binding.rvSlider.currentItem)
        assertEquals("Hediye gönder", intro.binding.title.text.toString())
        // A click on the last page leaves the intro.
        intro.binding.next.performClick()
        next(AccountSelectActivity::class.java)
    }

    @Test
    fun accountSelectButtonsOpenTheirScreens() {
        val select = Robolectric.buildActivity(AccountSelectActivity::class.java).setup().get().binding
        select.login.performClick()
        next(LoginActivity::class.java)
        select.register.performClick()
        next(RegisterActivity::class.java)
        select.terms.performClick()
        // The terms text must contain a fixed word, which shows the terms body was set from the
        // resource.
        assertTrue("Gizlilik" in next(TermsActivity::class.java).binding.text.text.toString())
    }

    @Test
    fun loginChecksFieldsRejectsAWrongPasswordAndOpensMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val b = login.binding
        b.password.setText("123456")
        b.login.performClick()
        // An empty phone is refused first, before the password is looked at.
        assertEquals("Lütfen telefon numaranızı giriniz", alert(login))
        b.phone.setText("5551112233")
        b.password.setText("")
        b.login.performClick()
        assertEquals(login.getString(R.string.invalid_empty_password), alert(login))
        // The field checks fail before any call is made, so the button stays clickable.
        assertTrue(b.login.isClickable)

        b.password.setText("000000")
        b.login.performClick()
        // The button is clickable again once the login call has answered.
        waitFor { b.login.isClickable }
        assertEquals(login.getString(R.string.invalid_login), alert(login))
        // A refused login starts no screen.
        assertNull(shadowOf(app).nextStartedActivity)

        b.password.setText("123456")
        b.login.performClick()
        waitStarted()
        next(MainActivity::class.java)
        assertEquals("Ayşe", getUser(app)!!.name)
    }

    @Test
    fun googleSignInStartsOnlyAfterTheTermsAreAcceptedAndMakesTheAccount() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        login.binding.google.performClick()
        val refused = next(TermsActivity::class.java)
        // Back without accepting finishes the terms screen with accepted still false.
        refused.binding.back.performClick()
        assertTrue(refused.isFinishing)
        // Pausing and resuming runs the login screen's onResume, where the terms flags are read;
        // with no acceptance nothing is started.
        controller.pause().resume()
        assertNull(shadowOf(app).nextStartedActivity)

        login.binding.google.performClick()
        val terms = next(TermsActivity::class.java)
        terms.binding.accept.performClick()
        assertTrue(terms.isFinishing && TermsActivity.accepted)
        // This time onResume sees accepted and starts the Google sign-in screen, whose intent
        // receiveResult answers below.
        controller.pause().resume()
        // The account carries an id, a token, an email and names, and its expiry is set as far
        // away as possible.
        val account = GoogleSignInAccount.zaa(
            "g1", "google-token", "deniz@example.com", "Deniz", "Deniz", null, null, Long.MAX_VALUE, "o", HashSet()
        )
        // Answers the started Google intent with RESULT_OK and the account in its extras.
        shadowOf(login).receiveResult(
            shadowOf(app).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account)
        )
        waitStarted()
        next(MainActivity::class.java)
        // The signed-in user's name comes from the Google account, which shows the account was
        // made from it.
        assertEquals("Deniz", User.current!!.name)
    }

    @Test
    fun resetPasswordRefusesAWrongCodeAndTakesTheRightOne() {
        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        val b = reset.binding
        b.phone.setText("5554445566")
        b.send.performClick()
        // The code field shows only after the server has answered the send.
        waitFor { b.codeContainer.visibility == View.VISIBLE }
        // The screen keeps no code: a fresh one, as the phone would show it, replaces the one it asked for.
        var code: String? = null
        AuthViewModel().apply { setup(app) }.sendOtp("5554445566") { code = it!!.code }
        waitFor { code != null }
        // Uses one more than the real code, kept to six digits with wrap-around: 123456 gives
        // 123457, and 999999 gives 000000.
        b.code.setText("%06d".format((code!!.toInt() + 1) % 1000000))
        b.password.setText("654321")
        b.save.performClick()
        // The wrong code is refused and the screen stays open.
        waitFor { alert(reset) == "Kod hatalı" }
        b.code.setText(code)
        b.save.performClick()
        waitFor { reset.isFinishing }
        // Signing in with the new password shows the server saved it.
        signIn("5554445566", "654321")
    }
}
