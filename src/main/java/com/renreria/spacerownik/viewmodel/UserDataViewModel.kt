/*
 * Loads user data through the repository into the inherited state flow and reports login status.
 */
package com.renreria.spacerownik.viewmodel

import androidx.lifecycle.viewModelScope
import com.renreria.spacerownik.models.user.UserResponse
import com.renreria.spacerownik.repository.UserDataRepository
import kotlinx.coroutines.launch

class UserDataViewModel(
    private val userDataRepository: UserDataRepository
) : BaseViewModel<UserResponse>() {

    fun getUserData() {
        viewModelScope.launch {
            // Writes state directly instead of going through executeApiCall, so isLoading is not
            // changed by this load.
            _state.value = userDataRepository.getUserData()
        }
    }

    fun isLoggedIn(): Boolean = userDataRepository.isUserLoggedIn()
}
