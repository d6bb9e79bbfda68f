package com.torterix.app.ui.main.message

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.torterix.app.AppTest
import com.torterix.app.MainActivity
import com.torterix.app.R
import com.torterix.app.adapters.MessageViewHolder
import com.torterix.app.model.auth.User
import com.torterix.app.model.message.MessageDialog
import com.torterix.app.service.MessageService
import com.torterix.app.service.SocketHandler
import com.torterix.app.tools.Routes
import com.torterix.app.tools.SendCoinFragment
import com.torterix.app.ui.SplashScreen
import com.torterix.app.ui.auth.AuthViewModel
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

// Seed users: u1 Ayşe 5551112233 (100 coins), u2 Mehmet 5552223344 (10), u3 Zeynep 5553334455 (50), u4 Can 5554445566 (0).
// Each test uses its own pair of users, so the shared server's order does not matter.
class MessagesTest : AppTest() {
    /**
     * A fresh lookup on each use, so helpers always set up AuthViewModel with the current test's
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sockets = mutableListOf<Socket>()

    @After
    fun close() {
        sockets.forEach { it.close() }
    }

    /** The other person: a socket.io client of their own, subscribed with the token of a REST login. */
    private fun other(phone: String): Socket {
        // The other person logs in over REST with the shared seed password. A login error is
        // rethrown through error.
        var token: String? = null
        AuthViewModel().apply { setup(app) }.login(phone, "123456", { token = it?.token }, { error(it) })
        waitFor { token != null }
        var ok = false
        // The socket is added to sockets before connecting, so a failed wait still leaves it to be
        // closed.
        val s = IO.socket(Routes.SOCKET_BASE_URL).also { sockets += it }
        s.on("subscribe/callback") { ok = true }
        // Subscribing needs the connection first, so the emit waits for EVENT_CONNECT. The
        // subscribe/callback event then marks the socket ready.
        s.on(Socket.EVENT_CONNECT) { s.emit("subscribe/connect", JSONObject().put("token", token)) }
        s.connect()
        waitFor { ok }
        return s
    }

    /**
     * Sends a text to the user id in to, as that person would.
     */
    private fun Socket.say(to: String, text: String) =
        emit("dialog/new-message", JSONObject().put("receiver", to).put("message", text))

    /** Signed in as [phone], started from the launcher with the service, on the Messages tab. */
    private fun messagesTab(phone: String): MessageListFragment {
        signIn(phone)
        // Clearing User.current makes the splash screen start with no user in memory.
        User.current = null
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val main = next(MainActivity::class.java)
        // Waits until the background message service reports a live connection, so socket messages
        // reach the screens.
        waitFor { MessageService.instance?.connected == true }
        main.binding.bottomNav.selectedItemId = R.id.nav_messages
        val list = main.messageListFragment
        // Both the conversation list and the online-users row must have loaded before tests read
        // them.
        waitFor { list.adapter.data != null && list.activeAdapter.data != null }
        return list
    }

    /** Opens the sheet from the row of online users. */
    private fun MessageListFragment.sheet(name: String): MessageFragment {
        // The sheet is returned only after its adapter has loaded the conversation's messages.
        binding!!.rvActive.click(activeAdapter.data!!.indexOfFirst { it.name == name })
        waitFor { messageFragment?.adapter?.messages != null }
        return messageFragment!!
    }

    private fun RecyclerView.click(position: Int) {
        // Rows are bound asynchronously, so the click waits for the view holder at that position.
        waitFor { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Reads only rows currently attached to the list, giving null where a row lacks the view.
     */
    private fun RecyclerView.texts(id: Int) =
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /** A REST answer for the signed-in user, through the app's AuthViewModel. */
    private fun <T> rest(call: AuthViewModel.((T?) -> Unit) -> Unit): T {
        // Wraps a callback-style AuthViewModel call and blocks until a non-null answer arrives.
        var result: T? = null
        AuthViewModel().apply { setup(app) }.call { result = it }
        waitFor { result != null }
        return result!!
    }

    @Test
    fun aTextReachesTheListAndTheOpenSheetWhichMarksItRead() {
        val list = messagesTab("5551112233")
        val mehmet = other("5552223344")
        mehmet.say("u1", "Selam")
        val rows = list.binding!!.recyclerView
        // The new conversation must be the top row and show one unread message before its content
        // is checked.
        waitFor { rows.texts(R.id.name).firstOrNull() == "Mehmet Kaya" && rows.texts(R.id.unread_count)[0] == "1" }
        assertEquals("Selam", rows.texts(R.id.last_message)[0])
        assertEquals(View.VISIBLE, (rows.getChildAt(0).findViewById<View>(R.id.unread_count).parent as View).visibility)

        rows.click(0)
        var sheet = list.messageFragment!!
        waitFor { sheet.binding?.recyclerView?.texts(R.id.message)?.contains("Selam") == true }
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, (sheet.dialog as BottomSheetDialog).behavior.state)
        // The bottom edge of the send button must fit within the screen height, so the expanded
        // sheet is not cut off.
        val send = IntArray(2).also { sheet.binding!!.send.getLocationOnScreen(it) }[1] + sheet.binding!!.send.height
        assertTrue(send <= sheet.resources.displayMetrics.heightPixels)
        // Opening the sheet marks the conversation read on the server, so its unread count drops
        // to 0.
        waitFor { rest<List<MessageDialog>> { listDialogs(it) }.first { it.user1?._id == "u2" }.unreadCount == 0 }
        sheet.requireDialog().cancel() // back or a tap outside
        // The badge is hidden as INVISIBLE, not GONE.
        waitFor { (rows.getChildAt(0).findViewById<View>(R.id.unread_count).parent as View).visibility == View.INVISIBLE }

        rows.click(0)
        sheet = list.messageFragment!!
        waitFor { sheet.binding?.recyclerView?.texts(R.id.message)?.contains("Selam") == true }
        // A message that arrives while the sheet is open is marked read as well.
        mehmet.say("u1", "Nasılsın")
        waitFor { sheet.binding!!.recyclerView.texts(R.id.message).contains("Nasılsın") }
        waitFor { rest<List<MessageDialog>> { listDialogs(it) }.first { it.user1?._id == "u2" }.unreadCount == 0 }

        val service = MessageService.instance!!
        // The flag is reset before reconnecting, so the wait below sees the new connection and not
        // the old one.
        service.connected = false
        SocketHandler.closeConnection() // the connection drops and comes back
        SocketHandler.establishConnection()
        waitFor { service.connected }
        val heard = AtomicInteger()
        service.registerListener { heard.incrementAndGet() }
        mehmet.say("u1", "Orada mısın")
        waitFor { heard.get() > 0 }
        // After the first delivery, a short pause lets any duplicate arrive. Exactly one count
        // means the reconnect did not deliver the message twice.
        Thread.sleep(200)
        assertEquals(1, heard.get())
    }

    @Test
    fun searchFiltersConversationsByTheOtherPersonsName() {
        // This person is brought online before the list loads, so they appear among the online
        // users.
        other("5554445566")
        val list = messagesTab("5551112233")
        val rows = list.binding!!.recyclerView
        other("5553334455").say("u1", "Merhaba") // Zeynep is user1 here; Ayşe starts the other one, Can is user2
        waitFor { "Zeynep Demir" in rows.texts(R.id.name) }
        val sheet = list.sheet("Can")
        sheet.binding!!.message.setText("Selam")
        sheet.binding!!.send.performClick()
        waitFor { "Can Arslan" in rows.texts(R.id.name) }
        val all = rows.childCount

        // Lower-case zey and upper-case CAN both match, so the search ignores case and matches
        // part of the name.
        list.binding!!.search.setText("zey")
        waitFor { rows.texts(R.id.name) == listOf("Zeynep Demir") }
        list.binding!!.search.setText("CAN")
        waitFor { rows.texts(R.id.name) == listOf("Can Arslan") }
        list.binding!!.search.setText("")
        // Clearing the search brings back as many rows as before.
        waitFor { rows.childCount == all }
    }

    @Test
    fun aGiftCostsItsValueAndOneTheSenderCannotPayIsRefused() {
        other("5554445566")
        val sheet = messagesTab("5552223344").sheet("Can") // Mehmet has 10 coins
        val gifts = sheet.binding!!.rvGifts
        gifts.click(1) // g2, worth 10
        waitFor { sheet.adapter.messages!!.any { it.gift?._id == "g2" } }
        val bubble = sheet.binding!!.recyclerView
        // The last bubble must draw the gift image before the balance is checked: 10 coins minus a
        // gift worth 10 leaves 0.
        waitFor { bubble.findViewHolderForAdapterPosition(sheet.adapter.itemCount - 1)?.let { (it as MessageViewHolder).messageImage?.drawable } != null }
        assertEquals(0, rest<User> { getMe(it) }.coins)

        // With 0 coins, the gift worth 5 must be refused.
        gifts.click(0) // g1, worth 5: refused
        sheet.binding!!.message.setText("Teşekkürler")
        sheet.binding!!.send.performClick()
        // The text is sent after the refused gift, so waiting for it as the last message gives a
        // wrongly accepted gift time to appear.
        waitFor { sheet.adapter.messages!!.last().message == "Teşekkürler" }
        assertEquals(1, sheet.adapter.messages!!.count { it.gift != null })
        assertEquals(0, rest<User> { getMe(it) }.coins)
    }

    @Test
    fun aPickedPhotoIsUploadedAndShownInTheSheet() {
        other("5552223344")
        val list = messagesTab("5553334455")
        val sheet = list.sheet("Mehmet")
        sheet.binding!!.photo.performClick()
        val main = shadowOf(list.requireActivity())
        // The photo button starts a content picker for a result, which is answered below with a
        // file URI under the same request code.
        val request = main.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val bytes = byteArrayOf(-1, -40, -1, 1, 2, 3)
        val file = File(app.cacheDir, "picked.jpg").apply { writeBytes(bytes) }
        main.callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        val rows = sheet.binding!!.recyclerView
        waitFor { sheet.adapter.messages!!.lastOrNull()?.image != null && rows.findViewHolderForAdapterPosition(sheet.adapter.itemCount - 1) != null }
        val url = sheet.adapter.messages!!.last().image!!
        // The uploaded file served at the returned URL must hold exactly the picked bytes.
        assertArrayEquals(bytes, URL(url).readBytes())
        val shown = rows.findViewHolderForAdapterPosition(sheet.adapter.itemCount - 1)
        // The last row must use the sender's image layout.
        assertEquals(sheet.adapter.senderImageType, shown!!.itemViewType)
    }

    @Test
    fun coinsSentOnTheCoinMessageMoveAndTooFewOpenTheBuyDialog() {
        other("5554445566")
        val list = messagesTab("5553334455") // Zeynep has 50 coins
        val sheet = list.sheet("Can")
        sheet.binding!!.message.setText("Merhaba")
        sheet.binding!!.send.performClick()
        val rows = sheet.binding!!.recyclerView
        // After the first text, the conversation holds two messages, and the one at position 0 is
        // a coin message.
        waitFor { sheet.adapter.messages!!.size == 2 && rows.findViewHolderForAdapterPosition(0) != null }
        assertEquals(true, sheet.adapter.messages!![0].coinMessage)
        (rows.findViewHolderForAdapterPosition(0) as MessageViewHolder).send!!.performClick()
        waitFor { sheet.childFragmentManager.findFragmentByTag("sendCoin")?.view != null }
        val send = sheet.childFragmentManager.findFragmentByTag("sendCoin") as SendCoinFragment

        send.binding.coin4.performClick() // 100
        send.binding.buy.performClick()
        // The buy-coin dialog opens in the activity's fragment manager, not the sheet's.
        val fragments = list.requireActivity().supportFragmentManager
        waitFor { fragments.findFragmentByTag("buyCoinDialog")?.view != null }
        val text = fragments.findFragmentByTag("buyCoinDialog")!!.requireView().findViewById<TextView>(R.id.message)
        assertEquals("Yeterli jetonunuz yok. Hemen satınal.", text.text.toString())

        send.binding.coin1.performClick() // 20
        send.binding.buy.performClick()
        waitFor { rows.texts(R.id.message)[0] == "20 coin gönderildi" }
        // 50 coins minus the 20 sent leaves 30 on the server.
        assertEquals(30, rest<User> { getMe(it) }.coins)
    }
}
