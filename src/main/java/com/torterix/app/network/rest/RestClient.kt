/*
 * Builds one shared Retrofit instance whose OkHttp client puts no-cache, mobile and, when a token
 * is stored, bearer authorization headers on each request, and reads Date fields with
 * DateTypeDeserializer. setClient must run before authRepository, since the lateinit retrofit
 * field is only assigned there; each later call replaces the instance.
 */
package com.torterix.app.network.rest

import android.content.Context
import com.torterix.app.network.repository.AuthRepository
import com.torterix.app.tools.Routes
import com.torterix.app.tools.getAuthToken
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date
import java.util.concurrent.TimeUnit

object RestClient {
    private lateinit var retrofit: Retrofit

    @Synchronized
    fun setClient(context: Context): RestClient {
        // The token is read once here and captured by the interceptor, so the Authorization header
        // only changes after setClient runs again.
        val auth = getAuthToken(context)
        val builder = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                request.addHeader("Cache-Control", "no-cache")
                request.addHeader("Mobile", "true")
                if (auth != null) request.addHeader("Authorization", "Bearer $auth")
                chain.proceed(request.build())
            }
        val httpClient = builder.build()

        val gson =
            GsonBuilder().registerTypeAdapter(Date::class.java, DateTypeDeserializer()).create()

        val retrofit = Retrofit.Builder()
            .client(httpClient)
            .baseUrl(Routes.SOCKET_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        this.retrofit = retrofit
        // Returning the object lets a caller chain setClient(context).authRepository().
        return this
    }

    fun authRepository(): AuthRepository =
        retrofit.create(AuthRepository::class.java)
}
