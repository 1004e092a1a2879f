/*
 * Copies identifier and group from a successful user-data result into the map activity's fields
 * before calling updateUserDataToMenu, so that call runs after both are set; Error and Loading
 * leave the activity untouched.
 */
package com.renreria.spacerownik

import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.models.user.UserResponse
import kotlinx.coroutines.flow.FlowCollector

class MapUserDataCollector(private val activity: MapActivity) : FlowCollector<ApiResponse<UserResponse>> {
    override suspend fun emit(value: ApiResponse<UserResponse>) {
        when(value) {
            is ApiResponse.Error -> { }
            is ApiResponse.Loading -> { }
            is ApiResponse.Success -> {
                activity.apiIdentifier = value.data.identifier
                activity.apiGroup = value.data.group
                activity.updateUserDataToMenu()
            }
        }
    }
}
