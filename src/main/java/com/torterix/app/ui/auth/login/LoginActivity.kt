/*
 * Signs a user in with a phone number or email plus a password, or with a Google account once the
 * terms screen has been accepted. Password logins go through AuthViewModel.login. Google logins
 * launch the Google picker with request code 100 and forward the returned token and profile data
 * to loginWithGoogle in onActivityResult. Both paths end in saveUser and navigateMain. The Google
 * path is coordinated through static flags on TermsActivity: openTerms sets forGoogle, and
 * onResume checks forGoogle and accepted when this screen returns to the foreground.
 */
package com.torterix.app.ui.auth.login

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.torterix.app.MainActivity
import com.torterix.app.R
import com.torterix.app.databinding.ActivityLoginBinding
import com.torterix.app.model.auth.User
import com.torterix.app.model.auth.request.LoginRequest
import com.torterix.app.service.MessageService
import com.torterix.app.tools.alertError
import com.torterix.app.tools.alertWarn
import com.torterix.app.tools.getUser
import com.torterix.app.tools.saveAuth
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.auth.register.delay
import com.torterix.app.ui.auth.resetPassword.ResetPasswordActivity
import com.torterix.app.ui.auth.terms.TermsActivity
import com.torterix.app.ui.base.LoadingActivity
import com.torterix.app.ui.navigate
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class LoginActivity : LoadingActivity() {
    companion object {
        /**
         * Static flag read only in onCreate; when true the Google picker opens at once and skips
         * the terms screen, and nothing in this class resets it.
         */
        var login_with_google = false
    }

    lateinit var binding: ActivityLoginBinding
    var passwordVisible = false
    /**
     * Starts false, so the login click and isValid use the phone field until makeEmail is tapped.
     */
    var isEmail = false
    private val authViewModel = AuthViewModel()
    lateinit var googleSignInOptions: GoogleSignInOptions
    lateinit var googleSignInClient: GoogleSignInClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before any login call made from the listeners below.
        authViewModel.setup(this)
        // The ID token is requested with the web client id so that account.idToken is filled in
        // onActivityResult and can be sent as googleToken.
        googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(getString(R.string.default_web_client_id))
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
        binding.google.setOnClickListener {
            openTerms(true)
        }
        binding.back.setOnClickListener {
            onBackPressed()
        }
        binding.eye.setOnClickListener {
            passwordVisible = !passwordVisible
            checkEye()
        }
        if (login_with_google) {
            makeGoogleSignInIntent()
        }
        binding.terms.setOnClickListener {
            openTerms()
        }
        binding.termsContainer.setOnClickListener {
            openTerms()
        }
        binding.makeEmail.setOnClickListener {
            isEmail = true
            checkEmail()
        }
        binding.makePhone.setOnClickListener {
            isEmail = false
            checkEmail()
        }
        binding.login.setOnClickListener {
            if (isValid()) {
                // Blocks repeated taps while a request is in flight; only the failure branches
                // re-enable it, because on success the screen is about to be finished.
                binding.login.isClickable = false
                showLoading()
                // In phone mode the unmasked text is sent, so the input mask's formatting
                // characters do not reach the login request.
                val identifier = if (isEmail) binding.email.text.toString() else binding.phone.unMaskedText.toString()
                authViewModel.login(
                    identifier,
                    binding.password.text.toString(),
                    {
                        hideLoading()
                        // A null user in the success callback is treated as rejected credentials
                        // rather than as an error.
                        if (it != null) {
                            saveUser(it)
                            navigateMain()
                        } else {
                            binding.login.isClickable = true
                            alertError(this, getString(R.string.invalid_login))
                        }
                    },
                    {
                        // The error callback's message is shown to the user as it is.
                        hideLoading()
                        alertError(this, it)
                        binding.login.isClickable = true
                    }
                )
            }
        }
        binding.forgetPassword.setOnClickListener {
            navigate( ResetPasswordActivity::class.java)
        }
    }

    fun checkEmail() {
        // Marks the chosen mode with the selected background and white text, gives the other tab
        // the plain background and primary colour, and shows only the matching input field.
        if (isEmail) {
            binding.makeEmail.setBackgroundResource(R.drawable.hobby_bg_selected)
            binding.makePhone.setBackgroundResource(R.drawable.hobby_bg)
            binding.makeEmail.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
            binding.makePhone.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.primary_color,
                    null
                )
            )
            binding.email.visibility = View.VISIBLE
            binding.phone.visibility = View.GONE
        } else {
            binding.makePhone.setBackgroundResource(R.drawable.hobby_bg_selected)
            binding.makeEmail.setBackgroundResource(R.drawable.hobby_bg)
            binding.makeEmail.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.primary_color,
                    null
                )
            )
            binding.makePhone.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
            binding.email.visibility = View.GONE
            binding.phone.visibility = View.VISIBLE
        }
    }

    fun makeGoogleSignInIntent() {
        val signInIntent = googleSignInClient.signInIntent
        // Request code 100 is the only one handled in onActivityResult.
        startActivityForResult(signInIntent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are only passed to super.
        if (requestCode == 100) {
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                // Throws when sign-in fails or is cancelled; the catch below shows an error.
                val account = task.getResult(Exception::class.java)
                // A null account ends the flow silently, with no loading indicator and no alert.
                if (account != null) {
                    val idToken = account.idToken
                    val name = account.displayName
                    val email = account.email
                    val image = account.photoUrl
                    // No password is sent for a Google login; the identity is carried by
                    // googleToken, together with the email, name and photo.
                    val loginRequest = LoginRequest(email, null)
                    loginRequest.name = name
                    loginRequest.googleToken = idToken
                    // With no profile photo no address is sent.
                    loginRequest.photo = image?.toString()
                    // Unlike the password path, the Google button is not disabled while this
                    // request runs.
                    showLoading()
                    authViewModel.loginWithGoogle(loginRequest, {
                        hideLoading()
                        if (it != null) {
                            saveUser(it)
                            navigateMain()
                        } else {
                            alertError(this, getString(R.string.invalid_login))
                        }
                    }, {
                        hideLoading()
                        alertError(this, it)
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
                alertError(this, getString(R.string.default_error))
            }
        }
    }

    private fun isValid(): Boolean {
        // Every check runs instead of returning at the first failure, so for example an empty
        // email and an empty password produce the invalid_email warning, then the
        // invalid_empty_password warning, and a result of false.
        var result = true
        if (isEmail) {
            if (TextUtils.isEmpty(binding.email.text)) {
                alertWarn(this, getString(R.string.invalid_email))
                result = false
            }
        } else {
            if (TextUtils.isEmpty(binding.phone.text)) {
                alertWarn(this, "Lütfen telefon numaranızı giriniz")
                result = false
            }
        }
        if (TextUtils.isEmpty(binding.password.text)) {
            alertWarn(this, getString(R.string.invalid_empty_password))
            result = false
        }
        return result
    }

    fun saveUser(user: User) {
        saveAuth(this, user)
        // The !! assumes getUser returns the user that saveAuth has just stored; a null there
        // throws.
        User.current = getUser(this)!!
    }

    fun navigateMain() {
        // MessageService is started before the main screen opens, while this activity is still
        // alive.
        startService(Intent().setClass(this, MessageService::class.java))
        showLoading()
        // After one second MainActivity is started, and finishAffinity removes this activity and
        // the ones below it in the task, so Back cannot return to login.
        delay(1000) {
            hideLoading()
            startActivity(Intent(this, MainActivity::class.java))
            finishAffinity()
        }
    }

    private fun openTerms(forGoogle: Boolean = false) {
        // This static flag is how onResume later knows that the terms screen was opened for Google
        // sign-in.
        TermsActivity.forGoogle = forGoogle
        val intent = Intent(this, TermsActivity::class.java)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Start Google sign-in once the terms opened for it have been accepted
        if (TermsActivity.forGoogle) {
            // The flag is cleared first so that a later resume does not relaunch sign-in, and
            // accepted is cleared so that each acceptance starts the picker only once.
            TermsActivity.forGoogle = false
            if (TermsActivity.accepted) {
                TermsActivity.accepted = false
                makeGoogleSignInIntent()
            }
        }
    }

    fun checkEye() {
        // Changing inputType can replace the field's typeface, so the font is applied again after
        // each switch between masked and visible text.
        if (!passwordVisible) {
            binding.password.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
            val typeface = ResourcesCompat.getFont(this@LoginActivity, R.font.mont_regular)
            binding.password.typeface = typeface
            binding.eye.setImageResource(R.drawable.ic_eye_close)
        } else {
            binding.password.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            val typeface = ResourcesCompat.getFont(this@LoginActivity, R.font.mont_regular)
            binding.password.typeface = typeface
            binding.eye.setImageResource(R.drawable.ic_eye_open)
        }
    }
}
