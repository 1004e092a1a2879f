package com.renreria.spacerownik.repository

import com.google.gson.JsonParser
import com.renreria.spacerownik.models.ApiResponse
import java.io.IOException
import retrofit2.Response

/**
 * Success with the body, or Error with the server's "message" (else the HTTP status) or the
 * network failure's message.
 */
suspend fun <T> apiCall(call: suspend () -> Response<T>): ApiResponse<T> {
    val response = try {
        call()
    } catch (e: IOException) {
        return ApiResponse.Error(e.message ?: "Network error")
    }
    val body = response.body()
    if (response.isSuccessful && body != null) return ApiResponse.Success(body)
    val message = runCatching {
        JsonParser.parseString(response.errorBody()?.string()).asJsonObject.get("message").asString
    }.getOrNull()
    return ApiResponse.Error(message ?: "HTTP ${response.code()}")
}
