/*
 * Launches the app as its icon does, against the stub server, and checks LoginActivity's two
 * paths. One is the stored-token check at start, which either opens MapActivity or shows the form.
 * The other is the form's sign-in, which validates the input locally before asking the server.
 * Each test gets a fresh Host and stops its server afterwards.
 */
package com.renreria.spacerownik

import android.view.View
import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.security.TokenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val host = Host()

    @After
    fun tearDown() = host.stop()

    /**
     * Checks visibility rather than isShown, so the result does not depend on the parent views.
     */
    private val LoginActivity.formShown get() = findViewById<View>(R.id.login_form_layout).visibility == View.VISIBLE

    /** The login screen once its stored-token check has answered. */
    private fun login() = (host.launch() as LoginActivity).also { login ->
        assertTrue(host.until { login.authViewModel.tokenState.value.let { it != null && it != ApiResponse.Loading } })
    }

    @Test
    fun startWithoutTokenShowsLoginForm() {
        // With no token no request is made, and the form appears.
        assertTrue(login().formShown)
    }

    @Test
    fun startWithAValidTokenOpensTheMap() {
        host.signIn()
        val login = login()
        assertTrue(login.isFinishing)
        assertTrue(host.next() is MapActivity)
    }

    @Test
    fun startWithARefusedTokenShowsLoginForm() {
        // A token that the stub server refuses.
        TokenManager(host.app).saveToken("revoked")
        val login = login()
        assertTrue(login.formShown)
        // Refusal starts no activity.
        assertNull(shadowOf(host.app).nextStartedActivity)
    }

    @Test
    fun signInStoresTheTokenAndOpensTheMap() {
        val login = login()
        login.signIn("jan.kowalski@example.com", "spacer123")
        assertTrue(host.until { login.isFinishing })
        assertNotNull(TokenManager(host.app).getToken())
        assertTrue(host.next() is MapActivity)
    }

    @Test
    fun blankIdentifierOrShortPasswordIsRejectedWithoutARequest() {
        val login = login()
        login.signIn(" ", "spacer123")
        // A blank identifier and a 2-character password each toast at once, with no looper run,
        // because no request is made.
        assertTrue(login.formShown)
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast())
        login.signIn("jan.kowalski@example.com", "sp")
        assertTrue(login.formShown)
        assertEquals(2, ShadowToast.shownToastCount())
        // Three characters are enough to ask the server.
        login.signIn("jan.kowalski@example.com", "spa")
        // A 3-character password reaches the server, whose reply arrives later, so the toast count
        // is polled; the server's message follows "Error: ".
        assertTrue(host.until { ShadowToast.shownToastCount() == 3 })
        assertEquals("Error: Invalid identifier or password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordKeepsTheFormAndShowsTheServerMessage() {
        val login = login()
        login.signIn("jan.kowalski@example.com", "wrong-password")
        assertTrue(host.until { ShadowToast.shownToastCount() == 1 })
        assertEquals("Error: Invalid identifier or password", ShadowToast.getTextOfLatestToast())
        assertTrue(login.formShown)
        // AuthRepository saves a token only on success.
        assertNull(TokenManager(host.app).getToken())
    }
}
