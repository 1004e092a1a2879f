/*
 * Chains world-point requests for the map screen: a Success result's data is not read and only
 * serves as a cue to request all world points of the current activity session; Error and Loading
 * emissions are ignored.
 */
package com.renreria.spacerownik

import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.models.activitySession.WorldPointResponse
import kotlinx.coroutines.flow.FlowCollector

class MapWorldPointsCollector(private val activity: MapActivity) : FlowCollector<ApiResponse<List<WorldPointResponse>>> {
    override suspend fun emit(value: ApiResponse<List<WorldPointResponse>>) {
        when (value) {
            is ApiResponse.Error -> { }
            is ApiResponse.Loading -> { }
            is ApiResponse.Success -> {
                activity.activitySessionViewModel.getAllWorldPointsFromCurrentActivitySession()
            }
        }
    }
}
