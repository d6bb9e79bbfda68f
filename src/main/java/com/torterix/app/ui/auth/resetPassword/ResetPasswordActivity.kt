/*
 * Resets a password in two steps: sendOtp asks the server for a code for the entered number and,
 * when an answer comes, swaps the phone field for the code field. changePassword then sends the
 * stored number together with the code and the new password. The phone field is set only after a
 * successful send, so the second step uses the number that got the code even if the text is edited
 * later. Any failure shows an alert and leaves the current step on screen.
 */
package com.torterix.app.ui.auth.resetPassword

import android.os.Bundle
import android.view.View
import com.torterix.app.R
import com.torterix.app.databinding.ActivityResetPasswordBinding
import com.torterix.app.tools.alertError
import com.torterix.app.tools.alertSuccess
import com.torterix.app.tools.alertWarn
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.auth.register.delay
import com.torterix.app.ui.base.LoadingActivity

/**
 * Two steps: the phone number gets a code, then the code and a new password are sent together.
 * The server checks the code.
 */
class ResetPasswordActivity : LoadingActivity() {
    lateinit var binding: ActivityResetPasswordBinding
    private val authViewModel = AuthViewModel()

    // The number the code went to, kept for the second step
    private var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityResetPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        authViewModel.setup(this)
        binding.back.setOnClickListener { finish() }
        binding.send.setOnClickListener { sendOtp() }
        binding.save.setOnClickListener { changePassword() }
    }

    private fun sendOtp() {
        // The unmasked text is the bare number; a null becomes empty and stops here with a
        // warning.
        val number = binding.phone.unMaskedText ?: ""
        if (number.isEmpty()) {
            alertWarn(this, "Lütfen telefon numaranızı giriniz")
            return
        }
        showLoading()
        authViewModel.sendOtp(number) {
            hideLoading()
            // Any non-null answer counts as sent; on null the phone step stays visible.
            if (it != null) {
                phone = number
                binding.phoneContainer.visibility = View.GONE
                binding.codeContainer.visibility = View.VISIBLE
            } else {
                alertError(this, "Doğrulama kodu gönderilemedi.")
            }
        }
    }

    private fun changePassword() {
        val code = binding.code.text.toString()
        val password = binding.password.text.toString()
        if (code.isEmpty()) {
            alertWarn(this, "Lütfen doğrulama kodunu giriniz")
            return
        }
        // Six characters is the least accepted, so a five-character password like 12345 is refused
        // before any call.
        if (password.length < 6) {
            alertWarn(this, getString(R.string.invalid_password))
            return
        }
        showLoading()
        authViewModel.changePassword(phone, code, password, {
            hideLoading()
            alertSuccess(this, "Şifreniz değiştirildi")
            // Waits one second so the success alert is seen before the screen closes.
            delay(1000) { finish() }
        }, {
            hideLoading()
            // The message is shown as the view model's error callback gives it.
            alertError(this, it)
        })
    }
}
