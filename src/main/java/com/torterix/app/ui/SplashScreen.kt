/*
 * Shows a splash layout in forced light mode, starts MessageService, and after 500 ms decides
 * where to go. With no stored auth token or auth user it sends the user to the intro (first
 * launch) or to account selection. Otherwise it loads the stored user into User.current and
 * refreshes it behind a loading indicator. Only after that refresh finishes does it open
 * MainActivity.
 */
package com.torterix.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatDelegate
import com.torterix.app.MainActivity
import com.torterix.app.R
import com.torterix.app.model.auth.User
import com.torterix.app.service.MessageService
import com.torterix.app.tools.getAuthToken
import com.torterix.app.tools.getAuthUser
import com.torterix.app.tools.getUser
import com.torterix.app.tools.isFirst
import com.torterix.app.tools.saveFirst
import com.torterix.app.ui.auth.account_select.AccountSelectActivity
import com.torterix.app.ui.auth.intro.IntroActivity
import com.torterix.app.ui.base.LoadingActivity

class SplashScreen : LoadingActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )
        Handler().postDelayed({
            if (getAuthToken(this) == null || getAuthUser(this) == null) {
                navigateLogin()
                return@postDelayed
            }
            User.current = getUser(this)!!
            showLoading()
            User.current?.update(this){
                hideLoading()
                navigateMain()
            }
        }, 500)
        startService(Intent().setClass(this, MessageService::class.java))
    }

    fun navigateMain(){
        startActivity(Intent(this, MainActivity::class.java))
        // finishAffinity clears the splash and anything beneath it, so Back from the main screen
        // does not return here.
        finishAffinity()
    }
    private fun navigateLogin(){
        if(isFirst(this)){
            startActivity(Intent(this, IntroActivity::class.java))
            // The first-launch flag is cleared only on this path, so the intro appears once and
            // later logged-out launches go to account selection.
            saveFirst(this, false)
        }else{
            startActivity(Intent(this, AccountSelectActivity::class.java))
        }
        finish()
    }

}

fun Context.navigate(clazz: Class<*>){
    startActivity(Intent(this, clazz))
}
