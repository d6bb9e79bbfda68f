package com.torterix.app

import android.app.Activity
import android.os.Looper
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import com.torterix.app.model.auth.User
import com.torterix.app.service.MessageService
import com.torterix.app.service.SocketHandler
import com.torterix.app.tools.saveAuth
import com.torterix.app.ui.auth.AuthViewModel
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/**
 * Shared test helper: a fresh stub server (stubs/server) per test class on a local port that
 * `api.base.url` points at, and the host's part that Android would play (Picasso's provider,
 * starting the activities and the service that the app asks for).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        private var server: Process? = null

        @BeforeClass
        @JvmStatic
        fun startServer() {
            val url = System.getProperty("api.base.url")
                ?: "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}".also { System.setProperty("api.base.url", it) }
            val dir = File(System.getProperty("server.dir", "../stubs/server"))
            val process = ProcessBuilder("node", "server.js", url.substringAfterLast(':'))
                .directory(dir).redirectErrorStream(true).start()
            val line = process.inputStream.bufferedReader().readLine()
            check(line?.startsWith("listening") == true) { "stub server did not start: $line" }
            Thread { process.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }.start()
            server = process
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.destroy()
            server?.waitFor()
        }
    }

    @Before
    fun host() {
        User.current = null
        MessageService.instance = null
        // An earlier test's socket would reconnect to this class's server on the same port.
        runCatching { SocketHandler.closeConnection() }
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.torterix.app.com.squareup.picasso")
    }

    /** Runs the main looper, 50 ms of its clock a step, until [done] holds (10 s of real time at most). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Starts, as Android would, the service and the next activity that the app asked for. */
    fun <T : Activity> next(type: Class<T>): T {
        startServices()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        check(intent?.component?.className == type.name) { "started ${intent?.component?.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun startServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            Robolectric.buildService(MessageService::class.java, intent).create().startCommand(0, 1)
        }
    }

    /** Signs in through the app's own login call and keeps the user as the app does. */
    fun signIn(phone: String, password: String = "123456"): User {
        var user: User? = null
        AuthViewModel().apply { setup(RuntimeEnvironment.getApplication()) }.login(phone, password, { user = it }, { error(it) })
        waitFor { user != null }
        saveAuth(RuntimeEnvironment.getApplication(), user!!)
        User.current = user
        return user!!
    }
}
