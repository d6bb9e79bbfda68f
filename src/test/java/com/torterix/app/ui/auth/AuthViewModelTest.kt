/*
 * Checks AuthViewModel against the stub server: how its calls report success, refusal and a
 * missing session through their callbacks. It also checks that the date deserializer accepts both
 * string and numeric forms. Finally it checks that a profile update followed by a user reload
 * stores the server's copy both in storage and in User.current.
 */
package com.torterix.app.ui.auth

import com.google.gson.GsonBuilder
import com.torterix.app.AppTest
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.User
import com.torterix.app.model.auth.request.RegisterRequest
import com.torterix.app.network.rest.DateTypeDeserializer
import com.torterix.app.tools.getUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.Date

class AuthViewModelTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun vm() = AuthViewModel().apply { setup(app) }

    @Test
    fun callbacksFollowTheRule() {
        var sliders: List<*>? = null
        vm().getSliders { sliders = it }
        waitFor { sliders != null }
        // The stub server serves three sliders.
        assertEquals(3, sliders!!.size)

        var done = false
        var user: User? = User()
        var error: String? = null
        vm().login("5551112233", "wrong", { user = it; done = true }, { error = it; done = true })
        waitFor { done }
        // A wrong password gives a null user and no error message, so a caller detects refusal by
        // the null user.
        assertNull(user)
        assertNull(error)

        // No one is signed in here, so the call fails. The success callback writes "body", so
        // reaching it would fail the equality below.
        vm().listProfiles({ error = "body" }, { error = it })
        waitFor { error != null }
        assertEquals("Oturum geçersiz", error)

        done = false
        user = User()
        vm().register(RegisterRequest().apply { phone = "5552223344"; password = "x" }) { user = it; done = true }
        waitFor { done }
        // This request comes back as a null user through register's single callback, which is how
        // register reports failure.
        assertNull(user)
    }

    @Test
    fun datesReadIsoStringsAndEpochMillis() {
        val gson = GsonBuilder().registerTypeAdapter(Date::class.java, DateTypeDeserializer()).create()
        val read = { json: String -> gson.fromJson("{\"birthday\":$json}", Profile::class.java).birthday!!.time }
        // The same instant with milliseconds, without them, and as a number must all give the same
        // epoch milliseconds.
        assertEquals(992131200000, read("\"2001-06-10T00:00:00.000Z\""))
        assertEquals(992131200000, read("\"2001-06-10T00:00:00Z\""))
        assertEquals(992131200000, read("992131200000"))
    }

    @Test
    fun updateSavesWhatTheServerSent() {
        val me = signIn("5553334455")
        var done = false
        vm().updateProfile(Profile().apply { desc = "Yeni" }) { done = true }
        waitFor { done }
        done = false
        // The reload is what writes the server's copy to storage and to User.current, so both are
        // checked only after it.
        me.update(app) { done = true }
        waitFor { done }
        assertEquals("Yeni", getUser(app)!!.desc)
        assertEquals("Yeni", User.current!!.desc)
    }
}
