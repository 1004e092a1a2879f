package com.renreria.spacerownik.models.activitySession

/**
 * Metres walked over all of the user's sessions.
 */
data class DistanceTraveledResponse(val distance: Double)
