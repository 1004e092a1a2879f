/*
 * Reacts to the map screen's auth-state flow: only a Success result triggers the activity's
 * goToLoginActivity, while Error and Loading emissions are ignored.
 */
package com.renreria.spacerownik

import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.models.auth.AuthResponse
import kotlinx.coroutines.flow.FlowCollector

class MapAuthStateCollector(private val activity: MapActivity) : FlowCollector<ApiResponse<AuthResponse>> {
    override suspend fun emit(value: ApiResponse<AuthResponse>) {
        when (value) {
            is ApiResponse.Error -> { }
            is ApiResponse.Loading -> { }
            is ApiResponse.Success -> {
                activity.goToLoginActivity()
            }
        }
    }
}
