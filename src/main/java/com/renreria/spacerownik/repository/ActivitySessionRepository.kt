/*
 * Turns each ActivitySessionService call into an ApiResponse through apiCall, so network I/O
 * failures and HTTP errors come back as Error values rather than thrown exceptions or null bodies.
 * Point, distance and session calls carry the stored token, so each acts on that user's sessions
 * on the server.
 */
package com.renreria.spacerownik.repository

import com.renreria.spacerownik.api.ActivitySessionService
import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.models.activitySession.ActivitySessionResponse
import com.renreria.spacerownik.models.activitySession.DistanceTraveledResponse
import com.renreria.spacerownik.models.activitySession.WorldPointResponse

class ActivitySessionRepository(private val service: ActivitySessionService) {
    suspend fun getCurrentActivitySession(): ApiResponse<ActivitySessionResponse> =
        apiCall { service.getCurrentActivitySession() }

    suspend fun beginActivitySession(): ApiResponse<ActivitySessionResponse> =
        apiCall { service.beginActivitySession() }

    suspend fun endActivitySession(): ApiResponse<ActivitySessionResponse> =
        apiCall { service.endActivitySession() }

    suspend fun getAllWorldPointsFromCurrentActivitySession(): ApiResponse<List<WorldPointResponse>> =
        apiCall { service.getAllWorldPointsFromCurrentActivitySession() }

    /**
     * The coordinates travel as strings inside a JSON object; Host passes them as Double.toString
     * values.
     */
    suspend fun addWorldPointToCurrentActivitySession(latitude: String, longitude: String): ApiResponse<WorldPointResponse> =
        apiCall { service.addWorldPointToCurrentActivitySession(mapOf("latitude" to latitude, "longitude" to longitude)) }

    suspend fun getTraveledDistanceFromAllActivitySessions(): ApiResponse<DistanceTraveledResponse> =
        apiCall { service.getTraveledDistanceFromAllActivitySessions() }
}
