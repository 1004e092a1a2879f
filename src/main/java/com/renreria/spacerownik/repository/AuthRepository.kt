/*
 * Wraps AuthService with token bookkeeping: a successful sign-in stores the returned token in
 * TokenManager, a successful logout clears it, and checkToken skips the request when nothing is
 * stored. ApiClient reads the token on each request, so these changes apply to later calls.
 */
package com.renreria.spacerownik.repository

import com.renreria.spacerownik.api.AuthService
import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.models.auth.AuthResponse
import com.renreria.spacerownik.models.auth.TokenResponse
import com.renreria.spacerownik.security.TokenManager

class AuthRepository(
    private val authService: AuthService,
    private val tokenManager: TokenManager
) {
    suspend fun signIn(identifier: String, password: String): ApiResponse<AuthResponse> {
        val response = apiCall { authService.signIn(mapOf("identifier" to identifier, "password" to password)) }
        // A success without a token saves nothing, so any earlier token stays.
        if (response is ApiResponse.Success) response.data.token?.let { tokenManager.saveToken(it) }
        return response
    }

    /**
     * With no stored token there is nothing to check, and no request is made.
     */
    suspend fun checkToken(): ApiResponse<TokenResponse> {
        if (tokenManager.getToken() == null) return ApiResponse.Error("No token")
        return apiCall { authService.checkToken() }
    }

    suspend fun logout(): ApiResponse<AuthResponse> {
        val response = apiCall { authService.logout() }
        // A failed logout keeps the token, so the user stays signed in locally.
        if (response is ApiResponse.Success) tokenManager.clearToken()
        return response
    }
}
