package com.renreria.spacerownik

import android.view.View
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var host: Host

    @Before
    fun setUp() {
        host = Host()
    }

    @After
    fun tearDown() = host.stop()

    @Test
    fun startWithoutTokenShowsLoginForm() {
        val login = host.launch()
        assertTrue(login is LoginActivity)
        assertTrue(host.until { login.findViewById<View>(R.id.login_form_layout).visibility == View.VISIBLE })
    }
}
