/*
 * Drives sign-in, token checking and logout for the UI through AuthRepository. Sign-in and logout
 * results go to the inherited _state, and token checks go to tokenState. Each launched call
 * publishes Loading before awaiting the repository.
 */
package com.renreria.spacerownik.viewmodel

import androidx.lifecycle.viewModelScope
import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.models.auth.AuthResponse
import com.renreria.spacerownik.models.auth.TokenResponse
import com.renreria.spacerownik.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val authRepository: AuthRepository
): BaseViewModel<AuthResponse>() {
    private val _tokenState = MutableStateFlow<ApiResponse<TokenResponse>?>(null)
    val tokenState: StateFlow<ApiResponse<TokenResponse>?> = _tokenState.asStateFlow()

    /**
     * Observers first see Loading, then the repository's ApiResponse for these credentials.
     */
    fun signIn(identifier: String, password: String) {
        viewModelScope.launch {
            _state.value = ApiResponse.Loading
            _state.value = authRepository.signIn(identifier, password)
        }
    }

    fun checkLogInStatus() {
        viewModelScope.launch {
            _tokenState.value = ApiResponse.Loading
            _tokenState.value = authRepository.checkToken()
        }
    }

    /**
     * Resets _state to null, the same value as before any sign-in; it runs on the caller's thread
     * without launching a coroutine.
     */
    fun clearAuthState() {
        _state.value = null
    }

    fun logout() {
        viewModelScope.launch {
            _tokenState.value = ApiResponse.Loading
            _state.value = authRepository.logout()
            clearAuthState()
        }
    }
}
