package com.renreria.spacerownik

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.renreria.spacerownik.api.ApiClient
import com.renreria.spacerownik.repository.ActivitySessionRepository
import com.renreria.spacerownik.repository.AuthRepository
import com.renreria.spacerownik.security.TokenManager
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer

/**
 * The part a device plays, for the tests and the launcher: the stub server behind `api.url`, the
 * real LocationTrackingService bound when the app binds it, the main looper, the next activity.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = ApiServer().start().also { System.setProperty("api.url", it.url) }
    val service: LocationTrackingService =
        Robolectric.buildService(LocationTrackingService::class.java).create().get().also {
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, LocationTrackingService::class.java), it.onBind(Intent())
            )
        }

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Starts the app as its launcher icon does. */
    fun launch(): Activity = next(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)!!

    /** Creates the activity that the app started last, or the one [intent] names. */
    @Suppress("UNCHECKED_CAST")
    fun next(intent: Intent? = shadowOf(app).nextStartedActivity): Activity? =
        intent?.let { start(Class.forName(it.component!!.className) as Class<Activity>, it) }

    /** Runs the main looper, with the server's replies, until [done] holds; false after [millis]. */
    fun until(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    fun stop() = server.stop()

    // Test set-up through the app's own repositories, as another device of the same user would.
    fun signIn(identifier: String = "jan.kowalski@example.com", password: String = "spacer123") = runBlocking {
        val tokens = TokenManager(app)
        AuthRepository(ApiClient(tokens).getAuthService(), tokens).signIn(identifier, password)
    }

    val sessions = ActivitySessionRepository(ApiClient(TokenManager(app)).getActivitySessionService())

    /** An active session on the server with these (latitude, longitude) points. */
    fun walking(vararg points: Pair<Double, Double>) = runBlocking {
        sessions.beginActivitySession()
        points.forEach { sessions.addWorldPointToCurrentActivitySession(it.first.toString(), it.second.toString()) }
    }
}

/** Types the identifier and password into the login form and presses the button, as a user does. */
fun LoginActivity.signIn(identifier: String, password: String) {
    findViewById<EditText>(R.id.identifier_edit_text).setText(identifier)
    findViewById<EditText>(R.id.password_edit_text).setText(password)
    findViewById<Button>(R.id.btn_login).performClick()
}
