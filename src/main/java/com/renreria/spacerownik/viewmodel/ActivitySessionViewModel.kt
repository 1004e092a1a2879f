/*
 * Exposes activity-session operations to the UI. Each public method launches a coroutine in
 * viewModelScope, awaits one ActivitySessionRepository call and stores the returned ApiResponse in
 * a state flow. Session lookup, start and end share the inherited _state. World-point lists, added
 * points and traveled distance each have their own flow, so their results never overwrite the
 * session result. No call order is enforced here.
 */
package com.renreria.spacerownik.viewmodel

import androidx.lifecycle.viewModelScope
import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.models.activitySession.ActivitySessionResponse
import com.renreria.spacerownik.models.activitySession.DistanceTraveledResponse
import com.renreria.spacerownik.models.activitySession.WorldPointResponse
import com.renreria.spacerownik.repository.ActivitySessionRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ActivitySessionViewModel(
    private val activitySessionRepository: ActivitySessionRepository
): BaseViewModel<ActivitySessionResponse>(){

    /**
     * Each flow starts at null, meaning no request of that kind has been made yet; observers read
     * the public read-only view declared beside it.
     */
    private val _worldPointsState =  MutableStateFlow<ApiResponse<List<WorldPointResponse>?>?>(null)
    val worldPointsState: StateFlow<ApiResponse<List<WorldPointResponse>?>?> = _worldPointsState.asStateFlow()

    private val _addedWorldPointState =  MutableStateFlow<ApiResponse<WorldPointResponse>?>(null)
    val addedWorldPointState: StateFlow<ApiResponse<WorldPointResponse>?> = _addedWorldPointState.asStateFlow()

    private val _traveledDistanceState =  MutableStateFlow<ApiResponse<DistanceTraveledResponse>?>(null)
    val traveledDistanceState: StateFlow<ApiResponse<DistanceTraveledResponse>?> = _traveledDistanceState.asStateFlow()

    /**
     * Unlike AuthViewModel, no Loading value is published first, so _state keeps its previous
     * value until the repository returns.
     */
    fun getActivitySession() {
        viewModelScope.launch {
            _state.value = activitySessionRepository.getCurrentActivitySession()
        }
    }

    /**
     * Shares _state with the lookup and end calls; if several run at once, whichever coroutine
     * finishes last decides the stored value.
     */
    fun beginActivitySession() {
        viewModelScope.launch {
            _state.value = activitySessionRepository.beginActivitySession()
        }
    }

    fun endActivitySession() {
        viewModelScope.launch {
            _state.value = activitySessionRepository.endActivitySession()
        }
    }

    fun getAllWorldPointsFromCurrentActivitySession() {
        viewModelScope.launch {
            _worldPointsState.value = activitySessionRepository.getAllWorldPointsFromCurrentActivitySession()
        }
    }

    /**
     * The coordinates reach the repository as the given strings, with no parsing or range check
     * here; each call replaces the previous added-point result.
     */
    fun addWorldPointToCurrentActivitySession(latitude: String, longitude: String) {
        viewModelScope.launch {
            _addedWorldPointState.value = activitySessionRepository.addWorldPointToCurrentActivitySession(latitude, longitude)
        }
    }

    fun getTraveledDistanceFromAllActivitySessions() {
        viewModelScope.launch {
            _traveledDistanceState.value = activitySessionRepository.getTraveledDistanceFromAllActivitySessions()
        }
    }
}
