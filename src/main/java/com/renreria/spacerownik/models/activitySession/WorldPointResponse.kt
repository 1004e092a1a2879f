package com.renreria.spacerownik.models.activitySession

/**
 * createdAt is a UTC ISO-8601 instant, as Instant.parse reads it.
 */
data class WorldPointResponse(val latitude: Double, val longitude: Double, val createdAt: String)
