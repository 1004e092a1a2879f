/*
 * Fetches the user's data from the server; logged-in here means only that a token is stored, with
 * no server check.
 */
package com.renreria.spacerownik.repository

import com.renreria.spacerownik.api.UserService
import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.models.user.UserResponse
import com.renreria.spacerownik.security.TokenManager

class UserDataRepository(
    private val userService: UserService,
    private val tokenManager: TokenManager
) {
    suspend fun getUserData(): ApiResponse<UserResponse> = apiCall { userService.getUserData() }

    fun isUserLoggedIn(): Boolean = tokenManager.getToken() != null
}
