package com.renreria.spacerownik

import com.renreria.spacerownik.api.ApiClient
import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.repository.UserDataRepository
import com.renreria.spacerownik.security.TokenManager
import com.renreria.spacerownik.viewmodel.UserDataViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val host = Host()

    @After
    fun tearDown() = host.stop()

    @Test
    fun loggedInWhileATokenIsStored() {
        val tokens = TokenManager(host.app)
        val userData = UserDataViewModel(UserDataRepository(ApiClient(tokens).getUserService(), tokens))
        assertFalse(userData.isLoggedIn())
        host.signIn()
        assertTrue(userData.isLoggedIn())
    }

    @Test
    fun unreachableServerGivesAnErrorWithTheNetworkMessage() {
        host.stop()
        val response = runBlocking { host.sessions.getCurrentActivitySession() }
        assertTrue(response.toString(), response is ApiResponse.Error && "Failed to connect" in response.message)
    }
}
