/*
 * Collects distance results for the map screen. On Success it stores the returned distance in the
 * activity's apiTraveledDistance and then calls updateUIFromService, so the refresh runs after the
 * new value is set; Error and Loading change nothing.
 */
package com.renreria.spacerownik

import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.models.activitySession.DistanceTraveledResponse
import kotlinx.coroutines.flow.FlowCollector

class MapDistanceCollector(private val activity: MapActivity) : FlowCollector<ApiResponse<DistanceTraveledResponse>> {
    override suspend fun emit(value: ApiResponse<DistanceTraveledResponse>) {
        when (value) {
            is ApiResponse.Error -> { }
            is ApiResponse.Loading -> { }
            is ApiResponse.Success -> {
                activity.apiTraveledDistance = value.data.distance
                activity.updateUIFromService()
            }
        }
    }
}
