package com.renreria.spacerownik.models

/**
 * Result of one server call. Not sealed: callers match only the states they handle. Success data
 * is never null, also where a flow's type allows it (ActivitySessionViewModel.worldPointsState).
 */
abstract class ApiResponse<out T> {
    data class Success<out T>(val data: T & Any) : ApiResponse<T>()
    data class Error(val message: String) : ApiResponse<Nothing>()
    object Loading : ApiResponse<Nothing>()
}
