/*
 * Exposes one nullable API response and a loading flag as read-only flows. executeApiCall sets
 * loading, awaits the call, publishes the response, passes successful data to onSuccess, then
 * clears loading.
 */
package com.renreria.spacerownik.viewmodel

import androidx.lifecycle.ViewModel
import com.renreria.spacerownik.models.ApiResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class BaseViewModel<T> : ViewModel() {
    protected val _state = MutableStateFlow<ApiResponse<T>?>(null)
    val state: StateFlow<ApiResponse<T>?> = _state.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    protected suspend fun <R> executeApiCall(
        apiCall: suspend () -> ApiResponse<R>,
        onSuccess: ((R) -> Unit)? = null
    ) {
        _isLoading.value = true
        val response = apiCall()

        // Because of type erasure, this cast checks only that the response is an ApiResponse,
        // never whether R matches T.
        @Suppress("UNCHECKED_CAST")
        _state.value = response as? ApiResponse<T>

        if (response is ApiResponse.Success && onSuccess != null) {
            onSuccess(response.data)
        }

        _isLoading.value = false
    }
}
