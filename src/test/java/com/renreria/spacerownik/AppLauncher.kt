/*
 * Walks through the app's start as a user would: the login screen after its token check, a sign-in
 * with the given credentials, then the map once its user line loads and the side menu opens. Each
 * screen's visible texts and any new toasts are printed. If sign-in starts no activity, the login
 * screen is printed again and the run stops.
 */
package com.renreria.spacerownik

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The README's start command, not part of the test run: starts the app under Robolectric against
 * the stub server, signs in with -Didentifier and -Dpassword, and prints each screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private val host = Host()
    /**
     * Toasts already printed, so each print shows only the newer ones.
     */
    private var toastsPrinted = 0

    @Test
    fun start() {
        // The user allowed location when the app asked.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val login = host.launch() as LoginActivity
        host.until { login.findViewById<View>(R.id.login_form_layout).isShown }
        print(login)

        println("(pressed ${login.findViewById<Button>(R.id.btn_login).text})")
        login.signIn(System.getProperty("identifier", ""), System.getProperty("password", ""))
        host.until { login.isFinishing || login.findViewById<View>(R.id.login_form_layout).isShown }
        // No started activity means sign-in failed; the login screen is printed again and the
        // server is stopped.
        val map = host.next() ?: return print(login).also { host.stop() }

        // Waits up to 3 s for a text containing " | ", the user line that MapActivity fills from
        // the server.
        host.until(3_000) { texts(map.window.decorView).any { " | " in it } }
        views(map.window.decorView).filterIsInstance<Button>().first { it.text == "☰" }.performClick()
        println("(pressed ☰)")
        // The condition is never true, so this just runs the main looper for 1 s while the menu
        // opens.
        host.until(1_000) { false }
        print(map)
        host.stop()
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.simpleName} ==")
        texts(activity.window.decorView).forEach { println("  $it") }
        shadowOf(host.app).shownToasts.drop(toastsPrinted).forEach {
            // The toast's text is read from the shadow's field by reflection.
            println("  toast: ${ReflectionHelpers.getField<String>(shadowOf(it), "text")}")
        }
        toastsPrinted = shadowOf(host.app).shownToasts.size
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(root: View) = views(root).filter { it.isShown }.filterIsInstance<TextView>().mapNotNull {
        // Button and EditText are TextViews too, so they must be matched before the plain-text
        // case; empty plain texts are dropped.
        when {
            it is Button -> "[${it.text}]"
            // When bit 0x80 of inputType is set, the text prints as one bullet per character.
            it is EditText -> "${it.hint}: ${if (it.inputType and 0x80 != 0) "•".repeat(it.text.length) else it.text}"
            it.text.isNotEmpty() -> it.text.toString()
            else -> null
        }
    }
}
