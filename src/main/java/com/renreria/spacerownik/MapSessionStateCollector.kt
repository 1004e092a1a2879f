/*
 * Turns activity-session results into tracking on the map screen. Success marks the session active
 * unless its message equals "Ended activity session" exactly. An active session starts tracking
 * and loads route data, while an ended one stops tracking and logs out if wantsToLogOut is set.
 * Error only marks the session inactive.
 */
package com.renreria.spacerownik

import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.models.activitySession.ActivitySessionResponse
import kotlinx.coroutines.flow.FlowCollector

class MapSessionStateCollector(private val activity: MapActivity) : FlowCollector<ApiResponse<ActivitySessionResponse>> {
    override suspend fun emit(value: ApiResponse<ActivitySessionResponse>) {
        when(value) {
            is ApiResponse.Error -> {
                activity.apiIsActivitySessionActive = false
            }
            is ApiResponse.Loading -> { }
            is ApiResponse.Success -> {
                activity.apiIsActivitySessionActive = value.data.message != "Ended activity session"

                if(activity.apiIsActivitySessionActive){
                    activity.startTracking()
                    activity.fetchUserRoute()
                    activity.loadUserRoutes()
                }
                else {
                    activity.stopTracking()

                    if(activity.wantsToLogOut) activity.authViewModel.logout()
                }
            }
        }
    }
}
