/*
 * Chat data exchanged with the server: a message with its sender, a conversation between two
 * profiles with its last message and unread count, the outgoing message request, gifts and coin
 * packages. Every field is nullable, so callers read them with null checks or the helpers here.
 */
package com.torterix.app.model.message

import com.torterix.app.interfaces.JsonString
import com.torterix.app.model.auth.Profile
import java.util.Date

class Message {
    var _id: String? = null
    var sender: Profile? = null
    var message: String? = null
    var image: String? = null
    var gift: Gift? = null
    var deleted: Boolean? = null
    var bloked: Boolean? = null
    var systemMessage: Boolean? = null
    var coinMessage: Boolean? = null
    var sendedCoin: Int? = null
    var createdAt: Date? = null

    /**
     * Never null: a missing createdAt reads as the current time.
     */
    val fineDate: Date get() = createdAt ?: Date()

    // One short line for the conversation list
    fun fineMessage() = when {
        // Checked in order, so a deleted photo shows the deleted label, and a photo that carries a
        // gift shows the photo label.
        deleted == true -> "Bu mesaj silindi"
        image != null -> "Fotoğraf"
        gift != null -> "Hediye"
        else -> message ?: ""
    }
}

class MessageDialog {
    var _id: String? = null
    var user1: Profile? = null
    var user2: Profile? = null
    var lastMessage: Message? = null
    var unreadCount: Int? = null
}

/**
 * receiver is the other user's id and gift a gift's id.
 */
class NewMessage : JsonString {
    var receiver: String? = null
    var message: String? = null
    var image: String? = null
    var gift: String? = null
}

class Gift {
    var _id: String? = null
    var value: Int? = null
    var image: String? = null
}

class CoinPackage {
    var _id: String? = null
    var coins: Int? = null
    var price: String? = null
}
