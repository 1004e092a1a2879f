/*
 * Opens MapActivity directly, signed in on the stub server, and checks what the user sees: the
 * distance counter and menu loaded from the server, starting and stopping a session with the bound
 * tracking service, route drawing, logout, the 8 km congratulations, the overlays for each
 * permission choice and the GPS warnings. MapActivity's private views and the service's listener
 * are read by field name through reflection, so renaming those fields breaks these tests. Server
 * state is prepared through Host before the map opens.
 */
package com.renreria.spacerownik

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.security.TokenManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MapActivityTest {
    private val host = Host()
    private val locations get() = shadowOf(host.app.getSystemService(LocationManager::class.java))

    @Before
    fun setUp() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Stores a token, so every request the map makes is authorized.
        host.signIn()
    }

    @After
    fun tearDown() = host.stop()

    private fun <T> MapActivity.field(name: String): T = ReflectionHelpers.getField(this, name)
    private fun MapActivity.text(name: String) = field<TextView>(name).text.toString()
    /**
     * Each drawn route segment is one Polyline overlay on the map.
     */
    private val MapActivity.polylines get() = field<MapView>("mapView").overlays.filterIsInstance<Polyline>()

    /** The map once the server has answered the user data and the session state. */
    private fun openMap(): MapActivity = host.start(MapActivity::class.java).also { map ->
        assertTrue(host.until { map.text("tvUserName").isNotEmpty() && map.activitySessionViewModel.state.value != null })
    }

    private fun MapActivity.press(name: String) {
        field<Button>(name).performClick()
    }

    /**
     * Side-menu buttons are found by id inside the sideMenu layout.
     */
    private fun MapActivity.pressInMenu(id: Int) {
        field<LinearLayout>("sideMenu").findViewById<Button>(id).performClick()
    }

    /** The service's own listener is registered (the map's location overlay listens too). */
    private val tracking get() =
        ReflectionHelpers.getField<Any?>(host.service, "locationListener") in locations.getLocationUpdateListeners()

    private fun serverSession() = runBlocking { host.sessions.getCurrentActivitySession() }

    private fun walk(north: Double) {
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // About 111,195 m per degree of latitude, as in the service tests; 1.4 m/s is 5.04
            // km/h, shown as 5.0.
            latitude = 52.0 + north / 111_195.0
            longitude = 21.0
            accuracy = 5f
            speed = 1.4f
        })
        // One looper pass lets the service and the map handle the fix.
        host.until { true }
    }

    @Test
    fun mapLoadsUserDataAndTotalDistanceIntoCounterAndMenu() {
        // 0.01° of latitude is about 1,112 m; the session is ended first, so the total counts
        // finished sessions.
        host.walking(52.0 to 21.0, 52.01 to 21.0)
        runBlocking { host.sessions.endActivitySession() }
        val map = openMap()
        // 1,111.95 m shows as 1.11 km; the counter loads asynchronously, so it is polled.
        assertTrue(host.until { map.text("tvDistance") == "1.11 km" })
        map.press("btnMenu")
        // The identifier and the group are joined by " | ".
        assertEquals("jan.kowalski@example.com | Grupa A", map.text("tvUserName"))
        assertEquals("Dystans przebyty: 1.11 km", map.text("tvUserStats"))
    }

    @Test
    fun startBeginsSessionAndTrackingAndStopEndsBoth() {
        val map = openMap()
        map.press("btnStartStop")
        // The server and service work finishes later, so both the label and the listener are
        // polled.
        assertTrue(host.until { map.text("btnStartStop") == "STOP" && tracking })
        assertTrue(serverSession() is ApiResponse.Success)
        assertNotNull(shadowOf(host.service).lastForegroundNotification)
        walk(0.0)
        assertEquals("5.0 km/h", map.text("tvSpeed"))
        // The first fix only sets the baseline, hence the ready status.
        assertEquals("Gotowy do chodzenia", map.text("tvStatus"))

        map.press("btnStartStop")
        assertTrue(host.until { map.text("btnStartStop") == "START" })
        // Stopping resets the status, removes the listener, leaves the foreground and ends the
        // server session, so asking for the current session then fails.
        assertEquals("Status: Nieaktywny", map.text("tvStatus"))
        assertFalse(tracking)
        assertTrue(shadowOf(host.service).isForegroundStopped)
        assertTrue(serverSession() is ApiResponse.Error)
    }

    @Test
    fun reopeningDuringASessionResumesTrackingAndDrawsTheRouteSplitAtGaps() {
        // 100 m, then 400 m (split), 400 m (split: the lone point is dropped), 50 m.
        host.walking(52.0 to 21.0, 52.0009 to 21.0, 52.0045 to 21.0, 52.0081 to 21.0, 52.00855 to 21.0)
        val map = openMap()
        // Gaps of 400 m split the route; the 52.0045 point sits alone between two gaps and is
        // dropped, leaving two lines of two points each.
        assertTrue(host.until { map.polylines.size == 2 })
        assertEquals("STOP", map.text("btnStartStop"))
        assertTrue(tracking)
        // All 5 points are kept, although one of them is not drawn.
        assertEquals(5, map.routePoints.size)
        assertEquals(listOf(2, 2), map.polylines.map { it.actualPoints.size })

        val drawn = map.polylines
        map.pressInMenu(R.id.btnRefreshRoute)
        // Refreshing draws new Polyline objects, so none of the old ones remain.
        assertTrue(host.until { map.polylines.size == 2 && map.polylines.none { it in drawn } })
        assertTrue(ShadowToast.showedToast("Trasa odświeżona"))
    }

    @Test
    fun menuButtonOpensAndClosesTheSideMenu() {
        val map = openMap()
        val menu = map.field<LinearLayout>("sideMenu")
        map.press("btnMenu")
        assertEquals(View.VISIBLE, menu.visibility)
        map.press("btnMenu")
        // The menu hides only after looper time passes, so 1 s is idled before checking for GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, menu.visibility)
    }

    @Test
    fun logoutClearsTheTokenAndShowsLogin() {
        val map = openMap()
        map.pressInMenu(R.id.btnLogout)
        assertTrue(host.until { map.isFinishing })
        assertTrue(host.next() is LoginActivity)
        assertNull(TokenManager(host.app).getToken())
    }

    @Test
    fun logoutDuringASessionEndsItFirst() {
        host.walking()
        val map = openMap()
        assertTrue(host.until { map.text("btnStartStop") == "STOP" })
        map.pressInMenu(R.id.btnLogout)
        assertTrue(host.until { map.isFinishing })
        // Logout during a session first ends it, so the button is back to START.
        assertEquals("START", map.text("btnStartStop"))
        assertTrue(host.next() is LoginActivity)
        assertNull(TokenManager(host.app).getToken())
        // A new token is needed to ask the server, which reports that the session has ended.
        host.signIn()
        assertEquals("No active activity session", (serverSession() as ApiResponse.Error).message)
    }

    @Test
    fun congratulationsShowOnceTheTotalReaches8Km() {
        // 0.073° is about 8,117 m, shown as 8.12 km, which is over the 8 km mark.
        host.walking(52.0 to 21.0, 52.073 to 21.0)
        val map = openMap()
        assertTrue(host.until { map.text("tvDistance") == "8.12 km" && map.text("btnStartStop") == "STOP" })
        // The banner and toast are checked after one live fix on top of the loaded total.
        walk(0.0)
        assertEquals(View.VISIBLE, map.field<TextView>("tvCongratulations").visibility)
        assertTrue(ShadowToast.showedToast("BRAWO! Osiągnąłeś 8 km! 🏆"))
    }

    @Test
    fun congratulationsNeedFullEightThousandMetresAndShowOnce() {
        val map = openMap()
        val banner = map.field<TextView>("tvCongratulations")
        // 7,999.9 m falls just short; exactly 8,000 m is enough.
        map.checkCongratulations(7999.9)
        assertEquals(View.GONE, banner.visibility)
        map.checkCongratulations(8000.0)
        assertEquals(View.VISIBLE, banner.visibility)
        val toasts = ShadowToast.shownToastCount()
        // A later, higher total adds no further toast.
        map.checkCongratulations(9000.0)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun grantedPermissionsGiveLocationCompassRotationAndScaleOverlays() {
        val overlays = openMap().field<MapView>("mapView").overlays
        listOf(MyLocationNewOverlay::class.java, CompassOverlay::class.java, RotationGestureOverlay::class.java, ScaleBarOverlay::class.java)
            .forEach { type -> assertTrue(type.simpleName, overlays.any { type.isInstance(it) }) }
    }

    @Test
    fun deniedPermissionsGiveAMapWithoutLocation() {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val map = openMap()
        val request = shadowOf(map).lastRequestedPermission
        // The denial is fed to the callback by hand, using the request code the map sent.
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        host.until { true }
        assertTrue(ShadowToast.showedToast("Location permission required for full functionality"))
        assertFalse(map.field<MapView>("mapView").overlays.any { it is MyLocationNewOverlay || it is CompassOverlay })
    }

    @Test
    fun bothProvidersOffAsksToTurnOnGps() {
        // Network is never enabled here, so with GPS off both providers are off; the status and
        // toast are already set when start returns.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val map = host.start(MapActivity::class.java)
        assertEquals("Status: Włącz GPS", map.text("tvStatus"))
        assertTrue(ShadowToast.showedToast("Włącz GPS dla dokładnego śledzenia"))
    }

    @Test
    fun noFixFor15SecondsWarnsAboutGps() {
        val map = openMap()
        map.press("btnStartStop")
        assertTrue(host.until { map.text("tvStatus") == "Szukam GPS..." })
        // 15 s of main-looper time with no fix triggers the warning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("Status: Brak danych GPS - wyjdź na zewnątrz", map.text("tvStatus"))
    }
}
