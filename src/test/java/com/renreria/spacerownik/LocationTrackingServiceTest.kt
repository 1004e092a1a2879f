/*
 * Drives the real LocationTrackingService from Host with simulated fixes from Robolectric's
 * location manager, and checks the statuses it reports, the distance it adds up, the points it
 * posts and the provider it listens to. Each fix comes 10 s after the previous one, so the speeds
 * and distances in the tests follow from offsets in metres northward. The tests pin the filter
 * rules: fixes that are too slow, too fast or too inaccurate are rejected and leave the baseline
 * alone; the first accepted fix only sets the baseline; a large jump is skipped but becomes the
 * new baseline; and GPS has tighter limits than network.
 */
package com.renreria.spacerownik

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import com.renreria.spacerownik.models.ApiResponse
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTrackingServiceTest {
    private val host = Host()
    private val service = host.service
    /**
     * Statuses in arrival order; the distance and speed from the callback are not kept.
     */
    private val statuses = mutableListOf<String>()
    /**
     * Fix time in milliseconds; fix() advances it by 10 s before each use, so the first fix is at
     * 1,010,000.
     */
    private var clock = 1_000_000L

    @Before
    fun setUp() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        service.setCallback(object : LocationTrackingService.LocationUpdateCallback {
            override fun onLocationUpdated(distance: Double, speed: Double, status: String) {
                statuses.add(status)
            }
        })
    }

    @After
    fun tearDown() = host.stop()

    /**
     * A getter, so each use reads the shadow of the location manager that the service itself gets.
     */
    private val locations get() = shadowOf(service.getSystemService(LocationManager::class.java))

    /** A fix [north] metres north of the start, from [provider], 10 s after the last; no speed if [kmh] is null. */
    private fun fix(north: Double, provider: String = LocationManager.NETWORK_PROVIDER, accuracy: Float = 10f, kmh: Double? = 5.0) =
        Location(provider).apply {
            // Dividing by 111,195 metres per degree of latitude turns metres north into degrees;
            // for example, 20 m adds about 0.00018°.
            latitude = 52.0 + north / 111_195.0
            longitude = 21.0
            this.accuracy = accuracy
            // km/h to m/s: 5 km/h becomes about 1.39 m/s; with kmh null the fix carries no speed.
            kmh?.let { speed = (it / 3.6).toFloat() }
            clock += 10_000
            time = clock
            // Elapsed realtime is in nanoseconds, so the milliseconds are scaled by one million.
            elapsedRealtimeNanos = clock * 1_000_000
        }

    private fun send(location: Location) {
        locations.simulateLocation(location)
        // One pass of the main looper lets the service handle the fix and report its status before
        // the test checks it.
        host.until { true }
    }

    /**
     * True while any listener is registered for the provider; this shows which provider the
     * service is on.
     */
    private fun listening(provider: String) = locations.getLocationUpdateListeners(provider).isNotEmpty()

    @Test
    fun walkingFixesAddDistancePostPointsAndUpdateNotification() {
        // A stored token and an open session on the server give the service somewhere to post
        // points.
        host.signIn()
        host.walking()
        // The last known location is only the baseline: the first live fix is measured from it.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(0.0, LocationManager.GPS_PROVIDER))
        service.startTracking()
        send(fix(20.0, LocationManager.GPS_PROVIDER))
        send(fix(40.0, LocationManager.GPS_PROVIDER))
        // Two live fixes each add 20 m, giving 40 m; the last known location yields a status but
        // adds nothing.
        assertEquals(listOf("Szukam GPS...", "Ostatnia znana lokalizacja", "Aktywny (chodzenie)", "Aktywny (chodzenie)"), statuses)
        assertEquals(40.0, service.totalDistance, 0.5)
        // Posting is asynchronous, so the server is polled until both live points arrive; the
        // last-known baseline is not among them.
        assertTrue(host.until { runBlocking { (host.sessions.getAllWorldPointsFromCurrentActivitySession() as ApiResponse.Success).data.size == 2 } })
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        // Notification 1 shows the total in km with two decimals: 40 m is 0.04 km.
        assertEquals("Dystans: 0.04 km", shadowOf(notifications.getNotification(1)).contentText)
    }

    @Test
    fun slowAndFastFixesKeepTheBaselineAndJumpsAreSkippedButBecomeIt() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        service.startTracking()
        // The first fix, at 5 km/h, only sets the baseline at 0 m.
        send(fix(0.0))
        // 1 km/h is too slow and 12 km/h too fast; neither fix moves the baseline from 0 m.
        send(fix(20.0, kmh = 1.0))
        send(fix(40.0, kmh = 12.0))
        // 90 m from the baseline is accepted on network and added.
        send(fix(90.0))
        // 110 m at once counts as a jump: it is not added, but 200 m becomes the baseline, so the
        // next fix adds 20 m.
        send(fix(200.0))
        send(fix(220.0))
        assertEquals(
            listOf("Szukam GPS...", "Gotowy do chodzenia", "Zbyt wolno (1.0 km/h)", "Zbyt szybko (12.0 km/h)",
                "Aktywny (chodzenie)", "Skok lokalizacji - pomijam", "Aktywny (chodzenie)"),
            statuses
        )
        // 90 + 20 = 110 m.
        assertEquals(110.0, service.totalDistance, 1.0)
    }

    @Test
    fun fixesWithoutSpeedTakeItFromThePreviousFix() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        service.startTracking()
        // 14 m in 10 s is 5.0 km/h.
        listOf(0.0, 14.0, 28.0).forEach { send(fix(it, kmh = null)) }
        // With no earlier fix the first speed is 0.0 and too slow, so the 14 m fix becomes the
        // baseline and only 14 to 28 m is counted.
        assertEquals(listOf("Szukam GPS...", "Zbyt wolno (0.0 km/h)", "Gotowy do chodzenia", "Aktywny (chodzenie)"), statuses)
        assertEquals(14.0, service.totalDistance, 0.5)
    }

    @Test
    fun gpsHasStricterAccuracyAndJumpLimitsThanNetwork() {
        service.startTracking()
        // 30 m accuracy is refused on GPS; the next fix, at 29 m, is accepted as the baseline at 0
        // m.
        send(fix(-10.0, LocationManager.GPS_PROVIDER, accuracy = 30f))
        send(fix(0.0, LocationManager.GPS_PROVIDER, accuracy = 29f))
        // 60 m is a jump on GPS, although network took 90 m; it becomes the baseline, so 60 to 100
        // m adds 40 m.
        send(fix(60.0, LocationManager.GPS_PROVIDER))
        send(fix(100.0, LocationManager.GPS_PROVIDER))
        assertEquals(
            listOf("Szukam GPS...", "Słaba dokładność (30m)", "Gotowy do chodzenia", "Skok lokalizacji - pomijam", "Aktywny (chodzenie)"),
            statuses
        )
        assertEquals(40.0, service.totalDistance, 0.5)
    }

    @Test
    fun inaccurateNetworkFixesSwitchToGps() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        service.startTracking()
        assertTrue(listening(LocationManager.NETWORK_PROVIDER))
        // Accepted on network, but moving with over 20 m accuracy asks for GPS.
        send(fix(0.0, accuracy = 40f))
        // After the switch, only GPS has a listener.
        assertTrue(listening(LocationManager.GPS_PROVIDER) && !listening(LocationManager.NETWORK_PROVIDER))

        service.stopTracking()
        service.startTracking()
        // After a restart, a 50 m fix is refused as inaccurate but still moves tracking to GPS.
        send(fix(0.0, accuracy = 50f))
        assertEquals("Słaba dokładność (50m)", statuses.last())
        assertTrue(listening(LocationManager.GPS_PROVIDER) && !listening(LocationManager.NETWORK_PROVIDER))
    }

    @Test
    fun disablingTheCurrentProviderSwitchesToTheNextOrReportsNone() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        service.startTracking()
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Provider changes reach the service through the main looper, so the looper is run once.
        host.until { true }
        assertEquals("Wyłączony: network", statuses.last())
        assertTrue(listening(LocationManager.GPS_PROVIDER))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        host.until { true }
        // With GPS also off, there is nothing left to fall back to.
        assertEquals(listOf("Wyłączony: gps", "Brak dostępnych dostawców lokalizacji"), statuses.takeLast(2))
        assertFalse(listening(LocationManager.GPS_PROVIDER))
    }

    @Test
    fun startingWithoutPermissionOrProviderSaysWhy() {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        service.startTracking()
        // Without permission the service reports only this, not even the search status.
        assertEquals(listOf("Brak uprawnień do lokalizacji"), statuses)
        service.stopTracking()

        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine location alone gets past the permission check; with GPS off and network never
        // enabled here, no provider is left.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        service.startTracking()
        assertEquals("Brak dostępnych dostawców lokalizacji", statuses.last())
    }
}
