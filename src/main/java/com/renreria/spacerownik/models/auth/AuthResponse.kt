package com.renreria.spacerownik.models.auth

/**
 * Sign-in answers with the token; logout answers without one.
 */
data class AuthResponse(val token: String?)
