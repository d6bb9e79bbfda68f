package com.torterix.app.model.auth

import android.content.Context
import com.torterix.app.interfaces.JsonString
import com.torterix.app.model.message.Message
import com.torterix.app.model.profile.Hobby
import com.torterix.app.tools.saveAuth
import com.torterix.app.ui.auth.AuthViewModel
import java.util.Date

open class Profile {
    var _id: String? = null
    var name: String? = null
    var sur_name: String? = null
    var birthday: Date? = null
    var password: String? = null
    var gender: Int? = null
    var pp: String? = null
    var desc: String? = null
    var title: String? = null
    var images: ArrayList<String>? = null
    var hobbies: List<Hobby>? = null
    var blockedUsers: List<String>? = null
    var age: Int? = null
    var online: Boolean? = null
    var audio_note: String? = null

    fun fullName() = listOfNotNull(name, sur_name).joinToString(" ")
}

/**
 * The signed-in person: the same record as their Profile, plus the session token and coin balance.
 */
class User : Profile(), JsonString {
    var token: String? = null
    var coins: Int? = null
    var googleToken: String? = null

    fun profile(): Profile = this

    /**
     * Reloads users/me, stores it (keeping this token if the answer has none) and makes it current;
     * calls back whatever the outcome.
     */
    fun update(context: Context, callback: () -> Unit) {
        AuthViewModel().apply { setup(context) }.getMe {
            if (it != null) {
                it.token = it.token ?: token
                saveAuth(context, it)
                current = it
            }
            callback()
        }
    }

    companion object {
        var current: User? = null
    }
}

class NewMessageResponse {
    var data: Message? = null
}

class OnlineRequest : JsonString {
    var _id: String? = null
}

/**
 * user is the other side's id; the server zeroes my unread count with them.
 */
class ReadMessageRequest : JsonString {
    var user: String? = null
}

class SendOtpResponse {
    var code: String? = null
}

class UploadResponse {
    var url: String? = null
}
