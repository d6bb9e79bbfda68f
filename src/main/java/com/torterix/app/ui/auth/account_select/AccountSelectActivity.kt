/*
 * Lets the user pick login, registration or Google sign-in, with the terms screen in between for
 * Google. State passes through static fields: forGoogle and accepted on TermsActivity and
 * login_with_google on LoginActivity. onResume reads those fields when the user comes back from
 * the terms screen and opens the Google login flow if the terms were accepted.
 */
package com.torterix.app.ui.auth.account_select

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.torterix.app.databinding.ActivityAccountSelectBinding
import com.torterix.app.ui.auth.login.LoginActivity
import com.torterix.app.ui.auth.register.RegisterActivity
import com.torterix.app.ui.auth.terms.TermsActivity
import com.torterix.app.ui.navigate

class AccountSelectActivity : AppCompatActivity() {
    lateinit var binding: ActivityAccountSelectBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.login.setOnClickListener {
            navigate(LoginActivity::class.java)
        }
        binding.register.setOnClickListener {
            navigate(RegisterActivity::class.java)
        }
        binding.google.setOnClickListener {
            openTerms(true)
        }
        binding.terms.setOnClickListener { 
            openTerms()
        }
        binding.termsContainer.setOnClickListener { 
            openTerms()
        }
    }

    /**
     * The default is false, so terms opened from the plain terms links never start a Google login
     * on return.
     */
    private fun openTerms(forGoogle: Boolean = false){
        TermsActivity.forGoogle = forGoogle
        startActivity(Intent(this, TermsActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs on the first create, but forGoogle is false then unless a Google
        // terms visit is pending. Both flags are reset before navigating, so a later resume does
        // not open login a second time.
        if(TermsActivity.forGoogle){
            TermsActivity.forGoogle = false
            if(TermsActivity.accepted){
               TermsActivity.accepted = false
               LoginActivity.login_with_google = true
               navigate(LoginActivity::class.java)
            }
        }
    }
}
