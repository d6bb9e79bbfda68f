package com.torterix.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.torterix.app.ui.SplashScreen
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: launches SplashScreen from the launcher against the stub server, follows the
 * activities the app starts, and saves a PNG of the screen it settles on. Run by name (README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp : AppTest() {
    @Test
    fun launch() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var activity: Activity = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        while (true) {
            val end = System.currentTimeMillis() + 3000
            waitFor { app.peekNextStartedActivity() != null || System.currentTimeMillis() > end }
            val intent = app.peekNextStartedActivity() ?: break
            @Suppress("UNCHECKED_CAST")
            activity = next(Class.forName(intent.component!!.className) as Class<Activity>)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} shown; screen saved to $file")
    }
}
