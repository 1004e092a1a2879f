/*
 * Fetches the signed-in user's identifier and group from the server.
 */
package com.renreria.spacerownik.api

import com.renreria.spacerownik.models.user.UserResponse
import retrofit2.Response
import retrofit2.http.GET

interface UserService {
    @GET("users/me")
    suspend fun getUserData(): Response<UserResponse>
}
