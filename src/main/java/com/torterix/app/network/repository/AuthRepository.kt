/*
 * Retrofit interface for the app's REST endpoints, with each path taken from a Routes constant.
 * Every method returns a Call that does nothing until AuthViewModel.send enqueues it. Bodies are
 * model objects, except that a few take a plain map whose keys are noted above them, and the image
 * upload is multipart.
 */
package com.torterix.app.network.repository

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
import com.torterix.app.tools.Routes
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface AuthRepository {
    @GET(Routes.LIST_SLIDER)
    fun getSliders(): Call<List<Slider>>

    @POST(Routes.LOGIN)
    fun login(@Body request: LoginRequest): Call<User>

    @POST(Routes.LOGIN_WITH_GOOGLE)
    fun loginWithGoogle(@Body request: LoginRequest): Call<User>

    @POST(Routes.REGISTER)
    fun register(@Body request: RegisterRequest): Call<User>

    // {phone}
    @POST(Routes.SEND_OTP)
    fun sendOtp(@Body body: Map<String, String>): Call<SendOtpResponse>

    // {phone, code, password}
    @POST(Routes.CHANGE_PASSWORD)
    fun changePassword(@Body body: Map<String, String>): Call<ChangePasswordResponse>

    /**
     * Returns the signed-in user; User.update calls it through AuthViewModel to refresh the stored
     * copy.
     */
    @GET(Routes.GET_PROFILE)
    fun getMe(): Call<User>

    @GET(Routes.LIST_PROFILES)
    fun listProfiles(): Call<List<Profile>>

    /**
     * Sends a Profile and gets the updated User back; BlockHelper sends one that holds only _id
     * and blockedUsers.
     */
    @POST(Routes.UPDATE_PROFILE)
    fun updateProfile(@Body profile: Profile): Call<User>

    @GET(Routes.LIST_HOBBY)
    fun listHobbies(): Call<List<Hobby>>

    @GET(Routes.LIST_GIFTS)
    fun listGifts(): Call<List<Gift>>

    @GET(Routes.LIST_PACKAGE)
    fun listPackages(): Call<List<CoinPackage>>

    // {_id}
    @POST(Routes.BUY_PACKAGE)
    fun buyPackage(@Body body: Map<String, String>): Call<User>

    /**
     * user is sent as the query parameter ?user=<id>, naming the other side of the conversation.
     */
    @GET(Routes.LIST_MESSAGES)
    fun listMessages(@Query("user") user: String): Call<List<Message>>

    @GET(Routes.LIST_MESSAGE_DIALOGS)
    fun listDialogs(): Call<List<MessageDialog>>

    @POST(Routes.UPDATE_MESSAGE)
    fun updateMessage(@Body message: Message): Call<Message>

    /**
     * Two parts: the file with its own name and content type, and a text part named "folder" that
     * chooses where the server stores it.
     */
    @Multipart
    @POST(Routes.UPLOAD_IMAGE)
    fun uploadImage(@Part file: MultipartBody.Part, @Part("folder") folder: RequestBody): Call<UploadResponse>
}
