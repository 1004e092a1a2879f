/*
 * Declares the sign-in, token-check and logout calls that AuthRepository wraps with token storage.
 */
package com.renreria.spacerownik.api

import com.renreria.spacerownik.models.auth.AuthResponse
import com.renreria.spacerownik.models.auth.TokenResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthService {
    @POST("auth/signin")
    suspend fun signIn(@Body credentials: Map<String, String>): Response<AuthResponse>

    @GET("auth/check")
    suspend fun checkToken(): Response<TokenResponse>

    @POST("auth/logout")
    suspend fun logout(): Response<AuthResponse>
}
