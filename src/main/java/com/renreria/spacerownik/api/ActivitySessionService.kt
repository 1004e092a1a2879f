/*
 * Declares the Retrofit calls for walking sessions: reading, starting and ending the current
 * session, reading and adding its location points, and the distance over all sessions. Each call
 * returns the raw Response, so apiCall can read the status and the error body.
 */
package com.renreria.spacerownik.api

import com.renreria.spacerownik.models.activitySession.ActivitySessionResponse
import com.renreria.spacerownik.models.activitySession.DistanceTraveledResponse
import com.renreria.spacerownik.models.activitySession.WorldPointResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ActivitySessionService {
    @GET("activity-sessions/current")
    suspend fun getCurrentActivitySession(): Response<ActivitySessionResponse>

    @POST("activity-sessions/begin")
    suspend fun beginActivitySession(): Response<ActivitySessionResponse>

    @POST("activity-sessions/end")
    suspend fun endActivitySession(): Response<ActivitySessionResponse>

    @GET("activity-sessions/current/world-points")
    suspend fun getAllWorldPointsFromCurrentActivitySession(): Response<List<WorldPointResponse>>

    /**
     * The map is sent as a JSON object; ActivitySessionRepository fills it with "latitude" and
     * "longitude" strings.
     */
    @POST("activity-sessions/current/world-points")
    suspend fun addWorldPointToCurrentActivitySession(@Body point: Map<String, String>): Response<WorldPointResponse>

    @GET("activity-sessions/distance")
    suspend fun getTraveledDistanceFromAllActivitySessions(): Response<DistanceTraveledResponse>
}
