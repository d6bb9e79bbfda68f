/*
 * Keeps a Socket.IO connection open as a sticky started service and passes incoming chat messages
 * to one registered listener. onStartCommand builds and connects the socket through SocketHandler
 * and attaches a connect handler; on each connect that handler sends the stored auth token to
 * subscribe, then registers the subscribe-callback and new-message handlers again. Other code
 * reaches the running service through the static instance to send messages, read receipts and
 * online status on that shared socket. Unbinding or destroying the service closes the connection.
 */
package com.torterix.app.service

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.provider.ContactsContract
import android.util.Log
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.auth.NewMessageResponse
import com.torterix.app.model.auth.OnlineRequest
import com.torterix.app.model.auth.ReadMessageRequest
import com.torterix.app.model.auth.User
import com.torterix.app.model.auth.request.SocketAuthRequest
import com.torterix.app.model.message.Message
import com.torterix.app.model.message.MessageDialog
import com.torterix.app.model.message.NewMessage
import com.torterix.app.tools.Routes
import com.torterix.app.tools.getAuthToken
import com.google.gson.Gson
import io.socket.client.Socket
import org.json.JSONException
import org.json.JSONObject

class MessageService : Service() {

    companion object {
        /**
         * Assigned in onStartCommand after the socket is started; nothing in this class sets it
         * back to null.
         */
        var instance: MessageService? = null

        /**
         * Scans the running services for this class's name; on newer Android versions
         * getRunningServices lists only the caller's own services, which is enough for this check.
         */
        fun ready(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (MessageService::class.java.name == service.service.className) {
                    return true
                }
            }
            return false
        }
    }

    var mBinder: Binder = Binder()
    var newMessageListener: Listener<NewMessageResponse>? = null
    var listMessageListener: Listener<List<Message>>? = null
    var listDialogListener: Listener<List<MessageDialog>>? = null
    var startDialogListener: Listener<MessageDialog>? = null
    var onlineListener: Listener<ContactsContract.Profile>? = null
    /**
     * Set true when the server answers the subscribe event, false when no auth token is stored at
     * connect time.
     */
    var connected = false
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        startSocket()
        instance = this
        return START_STICKY
    }

    /**
     * runSocket attaches handlers to whichever socket SocketHandler holds, so it must come after
     * setSocket.
     */
    fun startSocket() {
        SocketHandler.setSocket()
        SocketHandler.establishConnection()
        runSocket()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        stopSocket()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        stopSocket()
        super.onDestroy()
    }

    private fun runSocket() {
        SocketHandler.getSocket().on(Socket.EVENT_CONNECT) {
            // With a stored token the server is asked to subscribe this connection; without one
            // the connection stays unsubscribed.
            getAuthToken(this)?.apply {
                val request = SocketAuthRequest()
                request.token = this
                SocketHandler.getSocket().emit(Routes.SUBSCRIBE_CONNECT, JSONObject(request.toJson()))
            } ?: run { connected = false }
            // A reconnect fires this again: drop the handlers of the last connect first.
            SocketHandler.getSocket().off(Routes.EVENT_SUBSCRIBE_CALLBACK).off(Routes.EVENT_NEW_MESSAGE)
            SocketHandler.getSocket().on(Routes.EVENT_SUBSCRIBE_CALLBACK) { args ->
                connected = true
                if (args != null && args.isNotEmpty()) {
                    Log.e("Service", "Socket connected")
                }
            }
            SocketHandler.getSocket().on(Routes.EVENT_NEW_MESSAGE) { args ->
                if (args != null && args.isNotEmpty()) {
                    val response = args[0].toString()
                    val jsonBody = JSONObject(response)
                    // A payload with a data field is parsed into a NewMessageResponse; any other
                    // payload still notifies the listener with an empty one.
                    if (jsonBody.has("data")) {
                        val result =
                            Gson().fromJson(response, NewMessageResponse::class.java)
                        result?.let {
                            // This runs on the socket's event thread rather than the main thread,
                            // so a listener that touches views has to switch threads itself.
                            newMessageListener?.onDone(it)
                        }
                    } else {
                        newMessageListener?.onDone(NewMessageResponse())
                    }
                }
            }
        }
    }

    @Throws(JSONException::class)
    fun newMessage(newMessageRequest: NewMessage) {
        // Sends on the shared socket whether or not the subscribe callback has set connected.
        SocketHandler.getSocket().emit(Routes.EVENT_NEW_MESSAGE, JSONObject(newMessageRequest.toJson()))
    }

    fun read(readMessageRequest: ReadMessageRequest) {
        SocketHandler.getSocket().emit(Routes.EVENT_READ, JSONObject(readMessageRequest.toJson()))
    }

    @Throws(JSONException::class)
    fun setOnline() {
        val onlineRequest = OnlineRequest()
        onlineRequest._id = User.current?._id
        SocketHandler.getSocket().emit(Routes.EVENT_ONLINE, JSONObject(onlineRequest.toJson()))
    }

    private fun stopSocket() {
        // The socket object and its handlers stay in SocketHandler; the next startSocket replaces
        // them.
        SocketHandler.closeConnection()
    }

    private fun isRunning(): Boolean {
        return isServiceRunning(javaClass.name)
    }

    // Reports whether the named service is running in the foreground
    private fun isServiceRunning(serviceName: String): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var foreground = false
        // Only the first 100 running services are checked, and when several entries match, the
        // foreground flag of the last one is returned.
        for (info in manager.getRunningServices(100)) {
            if (info.service.className == serviceName) {
                foreground = info.foreground
            }
        }
        return foreground
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        Intent().setClass(this, MessageService::class.java)
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Replaces any earlier listener, so only one receiver gets new messages.
     */
    fun registerListener(listener: Listener<NewMessageResponse>) {
        newMessageListener = listener
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
