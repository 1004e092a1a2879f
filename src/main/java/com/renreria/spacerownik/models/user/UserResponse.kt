/*
 * The user's identifier and group, which the map's menu shows together.
 */
package com.renreria.spacerownik.models.user

data class UserResponse(val identifier: String, val group: String)
