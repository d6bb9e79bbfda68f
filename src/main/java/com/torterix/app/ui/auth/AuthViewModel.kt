/*
 * Wraps each AuthRepository call: every public method builds one Call and hands it to send, which
 * enqueues it and posts the outcome to the main thread. Callers always pass a success callback and
 * sometimes an error callback. Without an error callback, failures arrive as null through the
 * success callback, so there null means either an empty answer or a failure. Reading the lateinit
 * repository before setup throws UninitializedPropertyAccessException.
 */
package com.torterix.app.ui.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import com.torterix.app.model.auth.ChangePasswordResponse
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.SendOtpResponse
import com.torterix.app.model.auth.UploadResponse
import com.torterix.app.model.auth.User
import com.torterix.app.model.auth.request.LoginRequest
import com.torterix.app.model.auth.request.RegisterRequest
import com.torterix.app.model.intro.Slider
import com.torterix.app.model.message.CoinPackage
import com.torterix.app.model.message.Gift
import com.torterix.app.model.message.Message
import com.torterix.app.model.message.MessageDialog
import com.torterix.app.model.profile.Hobby
import com.torterix.app.network.repository.AuthRepository
import com.torterix.app.network.rest.RestClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * The app's REST calls. Every callback runs on the main thread; setup must be called first.
 */
class AuthViewModel {
    private lateinit var repository: AuthRepository

    fun setup(context: Context) {
        // Each instance builds its own repository from RestClient with the given context.
        repository = RestClient.setClient(context).authRepository()
    }

    /**
     * A 2xx body goes to callback; so does null for a 401 when rejectable (a refused login). Any
     * other failure goes to onError with the server's {message} or the exception's, or without onError
     * to callback as null.
     */
    private fun <T> send(
        call: Call<T>,
        callback: (T?) -> Unit,
        onError: ((String) -> Unit)? = null,
        rejectable: Boolean = false
    ) = call.enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // Retrofit gives a null body for non-2xx responses, so a rejected login reaches
            // callback as null, not onError.
            if (response.isSuccessful || (rejectable && response.code() == 401)) {
                val body = response.body()
                post { callback(body) }
            } else fail(runCatching {
                // Reads the error body as a JSON object and takes its message field, e.g.
                // {"message":"Wrong code"} gives "Wrong code". runCatching catches any failure on
                // the way (no body, not JSON, no such field), and then the HTTP status text is
                // used.
                JsonParser.parseString(response.errorBody()!!.string()).asJsonObject["message"].asString
            }.getOrNull() ?: response.message())
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // Network errors, timeouts and body conversion failures end here; a throwable without
            // a message falls back to its toString.
            fail(t.message ?: t.toString())
        }

        fun fail(message: String) {
            post { if (onError != null) onError(message) else callback(null) }
        }

        // Posting to the main looper puts every callback on the UI thread, whichever thread
        // Retrofit called back on.
        fun post(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)
    })

    fun getSliders(callback: (List<Slider>?) -> Unit) = send(repository.getSliders(), callback)

    /**
     * Passes rejectable as true, so a 401 comes back as a null User and error receives only the
     * other failures.
     */
    fun login(email: String, password: String, callback: (User?) -> Unit, error: (String) -> Unit) =
        send(repository.login(LoginRequest(email, password)), callback, error, true)

    fun loginWithGoogle(request: LoginRequest, callback: (User?) -> Unit, error: (String) -> Unit) =
        send(repository.loginWithGoogle(request), callback, error, true)

    /**
     * No error callback: any failure reaches callback as null.
     */
    fun register(request: RegisterRequest, callback: (User?) -> Unit) =
        send(repository.register(request), callback)

    fun sendOtp(phone: String, callback: (SendOtpResponse?) -> Unit) =
        send(repository.sendOtp(mapOf("phone" to phone)), callback)

    fun changePassword(
        phone: String,
        code: String,
        password: String,
        callback: (ChangePasswordResponse?) -> Unit,
        error: (String) -> Unit
    ) = send(
        repository.changePassword(mapOf("phone" to phone, "code" to code, "password" to password)),
        callback,
        error
    )

    fun getMe(callback: (User?) -> Unit) = send(repository.getMe(), callback)

    fun listProfiles(callback: (List<Profile>?) -> Unit, error: (String) -> Unit) =
        send(repository.listProfiles(), callback, error)

    fun updateProfile(profile: Profile, callback: (User?) -> Unit) =
        send(repository.updateProfile(profile), callback)

    fun listHobbies(callback: (List<Hobby>?) -> Unit) = send(repository.listHobbies(), callback)

    fun listGifts(callback: (List<Gift>?) -> Unit) = send(repository.listGifts(), callback)

    fun listPackages(callback: (List<CoinPackage>?) -> Unit) =
        send(repository.listPackages(), callback)

    /**
     * The server answers with the updated User; failures go to error with the server's message.
     */
    fun buyPackage(id: String, callback: (User?) -> Unit, error: (String) -> Unit) =
        send(repository.buyPackage(mapOf("_id" to id)), callback, error)

    fun listMessages(user: String, callback: (List<Message>?) -> Unit) =
        send(repository.listMessages(user), callback)

    fun listDialogs(callback: (List<MessageDialog>?) -> Unit) =
        send(repository.listDialogs(), callback)

    fun updateMessage(message: Message, callback: (Message?) -> Unit) =
        send(repository.updateMessage(message), callback)

    fun uploadImage(file: File, folder: String, callback: (UploadResponse?) -> Unit) = send(
        repository.uploadImage(
            MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/*".toMediaType())),
            folder.toRequestBody()
        ),
        callback
    )
}
