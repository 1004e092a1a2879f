/*
 * The server's reply to a session call, carrying only a message.
 */
package com.renreria.spacerownik.models.activitySession

data class ActivitySessionResponse(val message: String)
