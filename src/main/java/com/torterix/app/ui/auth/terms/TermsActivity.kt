package com.torterix.app.ui.auth.terms

import android.os.Bundle
import android.text.Html
import androidx.appcompat.app.AppCompatActivity
import com.torterix.app.R
import com.torterix.app.databinding.ActivityTermsBinding

/**
 * Shows the terms. The opening screen reads both flags in its onResume: forGoogle says why the
 * terms were opened, accepted says whether the user took them.
 */
class TermsActivity : AppCompatActivity() {
    companion object {
        var forGoogle = false
        var accepted = false
    }

    lateinit var binding: ActivityTermsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTermsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Cleared on every opening, so leaving with back never counts as an acceptance.
        accepted = false
        binding.text.text = Html.fromHtml(getString(R.string.terms_body))
        binding.back.setOnClickListener { finish() }
        binding.accept.setOnClickListener {
            accepted = true
            finish()
        }
    }
}
