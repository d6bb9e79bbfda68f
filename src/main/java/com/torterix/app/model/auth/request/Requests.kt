package com.torterix.app.model.auth.request

import com.torterix.app.interfaces.JsonString
import java.util.Date

/**
 * email holds the email or the phone digits; a Google login sends googleToken instead of a password.
 */
class LoginRequest(var email: String? = null, var password: String? = null) : JsonString {
    var name: String? = null
    var sur_name: String? = null
    var googleToken: String? = null
    var photo: String? = null
}

class RegisterRequest : JsonString {
    var password: String? = null
    var phone: String? = null
    var name: String? = null
    var city: String? = null
    var birthday: Date? = null
    var gender: Int? = null
    var age: Int? = null
}

class SocketAuthRequest : JsonString {
    var token: String? = null
}
