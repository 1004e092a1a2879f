/*
 * Saves, reads and removes one token under a fixed key; apply() writes to disk in the background,
 * while reads see the new value at once.
 */
package com.renreria.spacerownik.security

import android.content.Context

/**
 * Keeps the server's token in the app's private SharedPreferences.
 */
class TokenManager(context: Context) {
    private val preferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    fun saveToken(token: String) = preferences.edit().putString(KEY_TOKEN, token).apply()

    fun getToken(): String? = preferences.getString(KEY_TOKEN, null)

    fun clearToken() = preferences.edit().remove(KEY_TOKEN).apply()

    companion object {
        private const val KEY_TOKEN = "token"
    }
}
