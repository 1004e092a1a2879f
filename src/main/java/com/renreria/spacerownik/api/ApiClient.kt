/*
 * Builds one Retrofit instance with Gson conversion and a header-adding interceptor, then creates
 * the service proxies from it.
 */
package com.renreria.spacerownik.api

import com.renreria.spacerownik.security.TokenManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the server's services. Each call carries the stored token. The server address is the
 * system property `api.url`.
 */
class ApiClient(private val tokenManager: TokenManager) {
    /**
     * The address is read once, here, so api.url must be set before the client is built; Host sets
     * it before building its clients.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("api.url", "http://127.0.0.1:8080/"))
        .client(
            OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // The token is read on every request, so a sign-in or logout applies to existing
                // clients; with no token the header is left out.
                tokenManager.getToken()?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }.build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun getAuthService(): AuthService = retrofit.create(AuthService::class.java)

    fun getUserService(): UserService = retrofit.create(UserService::class.java)

    fun getActivitySessionService(): ActivitySessionService = retrofit.create(ActivitySessionService::class.java)
}
