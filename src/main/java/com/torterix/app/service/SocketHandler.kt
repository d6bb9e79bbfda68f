/*
 * Holds one process-wide Socket.IO socket for the base URL in Routes and connects or disconnects
 * it. setSocket must run first, because every other method reads the lateinit field and throws if
 * it has not been assigned.
 */
package com.torterix.app.service

import com.torterix.app.tools.Routes
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException

object SocketHandler {

    private lateinit var mSocket: Socket

    @Synchronized
    fun setSocket() {
        try {
            mSocket = IO.socket(Routes.SOCKET_BASE_URL)
        } catch (e: URISyntaxException) {
        }
    }

    @Synchronized
    fun getSocket(): Socket {
        return mSocket
    }

    @Synchronized
    fun establishConnection() {
        mSocket.connect()
    }

    @Synchronized
    fun closeConnection() {
        mSocket.disconnect()
    }

    fun isConnected(): Boolean {
        return mSocket.connected()
    }
}
