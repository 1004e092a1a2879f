/*
 * Rebuilds the activity's routePoints from a fetched list of world points. On Success the list is
 * cleared, each point becomes a RoutePoint whose timestamp is createdAt parsed by Instant.parse
 * into epoch milliseconds, and then a traveled-distance request is started.
 */
package com.renreria.spacerownik

import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.models.activitySession.WorldPointResponse
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector

class MapRoutePointsCollector(private val activity: MapActivity) : FlowCollector<ApiResponse<List<WorldPointResponse>>> {
    override suspend fun emit(value: ApiResponse<List<WorldPointResponse>>) {
        when (value) {
            is ApiResponse.Loading -> { }
            is ApiResponse.Error -> { }
            is ApiResponse.Success -> {
                activity.routePoints.clear()

                for(point in value.data) {
                    // A createdAt that Instant.parse cannot read throws DateTimeParseException,
                    // which leaves routePoints only partly rebuilt.
                    activity.routePoints.add(
                        RoutePoint(
                            lat = point.latitude,
                            lng = point.longitude,
                            timestamp = Instant.parse(point.createdAt).toEpochMilli()
                        )
                    )
                }

                activity.activitySessionViewModel.getTraveledDistanceFromAllActivitySessions()
            }
        }
    }
}
