/*
 * Drives the registration, profile-edit and hobby screens and checks each result on screen and as
 * the server reports it through me(). form builds a RegisterActivity whose fields all pass
 * validation, so each test breaks only what it probes. Server answers arrive after the click
 * returns, so tests poll with waitFor before asserting.
 */
package com.torterix.app.ui.auth.register

import android.provider.MediaStore
import android.text.InputType
import android.view.View
import com.torterix.app.AppTest
import com.torterix.app.MainActivity
import com.torterix.app.R
import com.torterix.app.adapters.hobby.HobbyViewHolder
import com.torterix.app.model.auth.User
import com.torterix.app.tools.getAuthToken
import com.torterix.app.ui.main.alert
import com.torterix.app.ui.main.me
import com.torterix.app.ui.main.pick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date

class RegisterTest : AppTest() {
    /**
     * Spinner position 0 counts as no city, as formChecksWarn shows, so position 1 is chosen. The
     * phone goes into the email field and differs per test so that accounts do not collide.
     */
    private fun form(phone: String) = Robolectric.buildActivity(RegisterActivity::class.java).setup().get().apply {
        binding.run {
            name.setText("Elif Su")
            email.setText(phone)
            city.setSelection(1)
            password.setText("secret1")
            repeatPassword.setText("secret1")
            woman.performClick()
            ageCb.isChecked = true
            termCb.isChecked = true
        }
        selectedDate = Date(100, 0, 1)
    }

    @Test
    fun formChecksWarn() {
        val a = form("5559990001")
        val b = a.binding
        // Each call clicks register and compares the alert text. Every broken field is restored
        // before the next one is broken, so the alert names only the newest rule.
        fun check(message: String) {
            b.register.performClick()
            assertEquals(message, alert(a))
        }
        b.city.setSelection(0)
        check("Lütfen şehir seçiniz")
        b.city.setSelection(1)
        b.password.setText("123")
        b.repeatPassword.setText("123")
        check(a.getString(R.string.invalid_password))
        b.password.setText("secret1")
        b.repeatPassword.setText("secret1")
        b.ageCb.isChecked = false
        check("Yaşınızı onaylayınız")
        b.ageCb.isChecked = true
        b.termCb.isChecked = false
        check("Kullanım şartları ve gizlilik sözleşmesini onaylayınız")
        // The eye makes the password readable, so its input type becomes plain text with the
        // visible-password variation.
        b.eye.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, b.password.inputType)
    }

    @Test
    fun codeThenAccountMadeAndMainOpened() {
        val a = form("5559990002")
        a.binding.register.performClick()
        // The code is set only after the server answers the register click, and it must be six
        // digits.
        waitFor { a.code != null }
        assertTrue(a.code!!.matches(Regex("\\d{6}")))
        assertEquals(View.VISIBLE, a.binding.otpContainer.visibility)
        assertEquals(View.GONE, a.binding.registerContainer.visibility)
        // The x prefix keeps the real code but makes the entry wrong, so an alert appears and the
        // code panel stays.
        a.binding.otpView.setOTP("x" + a.code)
        a.binding.send2.performClick()
        assertEquals("Doğrulama kodu hatalı", alert(a))
        assertEquals(View.VISIBLE, a.binding.otpContainer.visibility)
        a.binding.otpView.setOTP(a.code!!)
        a.binding.send2.performClick()
        waitFor { shadowOf(a.application).peekNextStartedActivity() != null }
        next(MainActivity::class.java)
        assertEquals("Elif Su", User.current?.name)
        assertEquals(User.current?.token, getAuthToken(a))
        // Signing in with the password typed in form proves that the account now exists on the
        // server.
        signIn("5559990002", "secret1")
    }

    @Test
    fun takenPhoneGivesAnErrorAndTheFormAgain() {
        // This phone already belongs to a seeded account, so the code step passes but creating the
        // account fails with the default error and the form comes back.
        val a = form("5551112233")
        a.binding.register.performClick()
        waitFor { a.otp }
        a.binding.otpView.setOTP(a.code!!)
        a.binding.send2.performClick()
        waitFor { alert(a) != null }
        assertEquals(a.getString(R.string.default_error), alert(a))
        assertEquals(View.VISIBLE, a.binding.registerContainer.visibility)
    }

    private fun edit(): EditProfileActivity {
        signIn("5553334455")
        return Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
    }

    @Test
    fun editProfileSavesTheName() {
        val a = edit()
        a.binding.run {
            name.setText("Zehra")
            password.setText("123456")
            repeatPassword.setText("123456")
            register.performClick()
        }
        // Saving finishes the activity. After that, both the server copy and User.current hold the
        // new name.
        waitFor { a.isFinishing }
        assertEquals("Zehra", me().name)
        assertEquals("Zehra", User.current?.name)
    }

    @Test
    fun editProfilePhotoFromTheCameraIsUploaded() {
        val a = edit()
        a.binding.addImage.performClick()
        // The camera is answered with a bitmap, and the upload counts as done once the server's
        // picture path contains /uploads/pp-.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick(a, a.supportFragmentManager, true).action)
        waitFor { me().pp?.contains("/uploads/pp-") == true }
    }

    @Test
    fun hobbiesShowMineAndSaveTheChoice() {
        signIn("5554445566")
        val a = Robolectric.buildActivity(AddHobbyActivity::class.java).setup().get()
        val rv = a.binding.recyclerView
        // A hobby counts as chosen when its name is drawn in white.
        fun marked(i: Int) = (rv.findViewHolderForAdapterPosition(i) as HobbyViewHolder).let {
            it.name.currentTextColor == a.getColor(R.color.white)
        }
        waitFor { rv.findViewHolderForAdapterPosition(5) != null }
        // The signed-in user starts with positions 1 and 5 chosen.
        assertEquals(listOf(false, true, false, false, false, true), (0..5).map(::marked))
        (rv.findViewHolderForAdapterPosition(0) as HobbyViewHolder).container.performClick()
        (rv.findViewHolderForAdapterPosition(5) as HobbyViewHolder).container.performClick()
        // Each click toggles a row, so afterwards positions 0 and 1 are the chosen ones.
        assertTrue(marked(0) && !marked(5))
        a.binding.save.performClick()
        waitFor { a.isFinishing }
        // Those two rows are saved as h1 and h2, in that order.
        assertEquals(listOf("h1", "h2"), me().hobbies!!.map { it._id })
    }
}
