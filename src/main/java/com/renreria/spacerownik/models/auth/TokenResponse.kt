/*
 * The reply to a token check, holding only the server's message.
 */
package com.renreria.spacerownik.models.auth

data class TokenResponse(val message: String)
