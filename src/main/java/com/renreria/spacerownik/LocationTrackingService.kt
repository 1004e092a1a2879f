/*
 * Runs a foreground service that turns Android LocationManager fixes into a walked distance. Each
 * fix is filtered by accuracy, walking speed and jump size, and accepted points are forwarded to
 * ActivitySessionViewModel. A client binds through LocalBinder, registers a LocationUpdateCallback
 * and calls startTracking, which posts the notification, builds the listener and requests updates
 * from a chosen provider. processNewLocation keeps totalDistance, lastLocation, previousFix and
 * the notification current, and may move updates between GPS and network. stopTracking removes the
 * listener and stops the service. The listener must exist before any provider request, because
 * startProviderUpdates and switchToBestAvailableProvider do nothing while it is null.
 */
package com.renreria.spacerownik

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.renreria.spacerownik.api.ApiClient
import com.renreria.spacerownik.repository.ActivitySessionRepository
import com.renreria.spacerownik.security.TokenManager
import com.renreria.spacerownik.viewmodel.ActivitySessionViewModel

import java.text.DecimalFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class LocationTrackingService: Service() {
    // Binder pozwalający Activity na komunikację z serwisem
    inner class LocalBinder : Binder() {
        /**
         * Returns this service instance itself, so a client bound in the same process can call
         * startTracking, stopTracking and setCallback directly.
         */
        fun getService(): LocationTrackingService = this@LocationTrackingService
    }

    private val binder = LocalBinder()

    // API ViewModel do wysyłania danych lokalizacji
    private lateinit var activitySessionViewModel: ActivitySessionViewModel

    // Scope dla coroutines wysyłających dane do API
    private val apiJob = SupervisorJob()
    private val apiScope = CoroutineScope(Dispatchers.IO + apiJob)

    // LocationManager
    private lateinit var locationManager: LocationManager
    /**
     * Null until startTracking calls setupLocationListener; the same listener object is reused
     * across every provider switch.
     */
    private var locationListener: LocationListener? = null
    /**
     * Holds the provider of the last successful requestLocationUpdates call and is cleared in
     * stopTracking. It is what onProviderDisabled compares against and what selects the
     * per-provider thresholds.
     */
    private var currentProvider: String? = null

    // Zmienne do śledzenia
    private var lastLocation: Location? = null
    /**
     * Last raw fix of any quality, kept only to derive speed for fixes that carry none; unlike
     * lastLocation it is never cleared.
     */
    private var previousFix: Location? = null
    /**
     * Accumulated distance in metres (Location.distanceTo returns metres); updateNotification
     * divides it by 1000 for display.
     */
    var totalDistance: Double = 0.0
    /**
     * Makes startTracking and stopTracking idempotent and lets the listener drop fixes that arrive
     * after tracking stopped.
     */
    private var isTracking: Boolean = false

    // Callback do komunikacji z Activity
    private var callback: LocationUpdateCallback? = null

    // Formatters
    private val distanceFormatter = DecimalFormat("#0.00")
    private val speedFormatter = DecimalFormat("#0.0")

    // Progi prędkości
    private val walkingSpeedThreshold = 10.0 // km/h
    /**
     * processNewLocation treats the 2 to 10 km/h band as inclusive at both ends, while
     * needsHighAccuracy uses strict comparisons.
     */
    private val minimumWalkingSpeed = 2.0 // km/h

    // Flagi dostępności dostawców
    private var isGpsAvailable = false
    /**
     * Snapshot flags, refreshed only by checkAvailableProviders; between refreshes they can lag
     * behind the real provider state.
     */
    private var isNetworkAvailable = false

    /**
     * Reports distance in metres, speed in km/h and a human-readable status; every error and state
     * change is delivered through this one method.
     */
    interface LocationUpdateCallback {
        fun onLocationUpdated(distance: Double, speed: Double, status: String)
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "location_tracking_channel"
    }

    /**
     * Builds the TokenManager, ApiClient, repository and view model chain directly, so the view
     * model lives as long as this service instance. The provider flags and notification channel
     * are also set up here, before any client can call startTracking.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d("LocationService", "Service created")

        // Inicjalizacja API ViewModel
        val tokenManager = TokenManager(this)
        val apiClient = ApiClient(tokenManager)
        val repository = ActivitySessionRepository(apiClient.getActivitySessionService())
        activitySessionViewModel = ActivitySessionViewModel(repository)

        // Inicjalizacja LocationManager
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Sprawdź dostępność dostawców lokalizacji
        checkAvailableProviders()

        createNotificationChannel()
    }

    /**
     * Called at start and from the listener's enable and disable callbacks; nothing else updates
     * the availability flags.
     */
    private fun checkAvailableProviders() {
        isGpsAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        isNetworkAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        Log.d("LocationService", "GPS available: $isGpsAvailable, Network available: $isNetworkAvailable")
    }

    /**
     * Prefers accuracy. It is used when the current provider is lost or network accuracy is poor,
     * so whenever GPS is enabled it wins.
     */
    private fun getBestAvailableProvider(): String? {
        return when {
            isGpsAvailable -> {
                Log.d("LocationService", "Using GPS provider for better accuracy")
                LocationManager.GPS_PROVIDER
            }
            isNetworkAvailable -> {
                Log.d("LocationService", "Using Network provider")
                LocationManager.NETWORK_PROVIDER
            }
            else -> {
                Log.d("LocationService", "No location providers available")
                null
            }
        }
    }

    /**
     * Picks network first unless needsHighAccuracy says the user is moving. It is only reached
     * from startLocationUpdates, right after startTracking nulls lastLocation, so at that point
     * needsHighAccuracy is false and network is chosen whenever it is enabled.
     */
    private fun getBatteryEfficientProvider(): String? {
        // Wybierz bardziej energooszczędny dostawcę
        return when {
            isNetworkAvailable && !needsHighAccuracy() -> {
                Log.d("LocationService", "Using Network provider for battery efficiency")
                LocationManager.NETWORK_PROVIDER
            }
            isGpsAvailable -> {
                Log.d("LocationService", "Using GPS provider")
                LocationManager.GPS_PROVIDER
            }
            isNetworkAvailable -> {
                Log.d("LocationService", "Falling back to Network provider")
                LocationManager.NETWORK_PROVIDER
            }
            else -> null
        }
    }

    /**
     * Uses the stored fix's own speed in m/s; for example 1.5 m/s gives 5.4 km/h, which is inside
     * the walking band, so the result is true. Without a stored fix the answer is false.
     */
    private fun needsHighAccuracy(): Boolean {
        // Jeśli użytkownik się porusza, używaj GPS dla lepszej dokładności
        lastLocation?.let { lastLoc ->
            val speed = lastLoc.speed * 3.6 // m/s to km/h
            return speed > minimumWalkingSpeed && speed < walkingSpeedThreshold
        }
        return false
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed. Tracking does not
     * resume on its own, because isTracking starts false and only startTracking requests updates.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("LocationService", "Service started")
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    fun startTracking() {
        // The guard keeps a second call from posting the notification and registering updates
        // again.
        if (isTracking) return

        Log.d("LocationService", "Starting location tracking with LocationManager")
        isTracking = true
        // Clearing lastLocation makes the first accepted fix of a new run a starting point, not a
        // distance step; totalDistance itself is left as it was.
        lastLocation = null

        // Uruchom jako Foreground Service
        startForeground(NOTIFICATION_ID, createNotification())

        // Utwórz listener
        setupLocationListener()

        // Uruchom śledzenie
        startLocationUpdates()
    }

    /**
     * stopSelf ends the started state; Android still keeps the service alive while a client
     * remains bound, so onDestroy may come later.
     */
    fun stopTracking() {
        if (!isTracking) return

        Log.d("LocationService", "Stopping location tracking")
        isTracking = false

        // Usuń location listener
        locationListener?.let {
            locationManager.removeUpdates(it)
        }
        currentProvider = null

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Only one callback is kept; a later call replaces the earlier one, and messages sent before
     * any call are dropped.
     */
    fun setCallback(callback: LocationUpdateCallback) {
        this.callback = callback
    }

    private fun setupLocationListener() {
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Fixes already queued when stopTracking runs are ignored here.
                if (!isTracking) return

                processNewLocation(location)
            }

            // Only refreshes the flags; enabling a provider never triggers a switch by itself.
            override fun onProviderEnabled(provider: String) {
                Log.d("LocationService", "Provider enabled: $provider")
                checkAvailableProviders()
                callback?.onLocationUpdated(totalDistance, 0.0, "Włączony: $provider")
            }

            override fun onProviderDisabled(provider: String) {
                Log.d("LocationService", "Provider disabled: $provider")
                checkAvailableProviders()

                callback?.onLocationUpdated(totalDistance, 0.0, "Wyłączony: $provider")

                // Jeśli wyłączyliśmy aktualny provider, spróbuj przełączyć
                if (provider == currentProvider) {
                    switchToBestAvailableProvider()
                }
            }
        }
    }

    /**
     * Because the flags were just refreshed by the caller, a disabled GPS falls through to
     * network, or to the error status if neither provider remains.
     */
    private fun switchToBestAvailableProvider() {
        locationListener?.let { listener ->
            // Usuń obecny listener
            if (currentProvider != null) {
                locationManager.removeUpdates(listener)
            }

            // Sprawdź dostępność i uruchom najlepszy dostępny prowider
            val bestProvider = getBestAvailableProvider()
            if (bestProvider != null) {
                startProviderUpdates(bestProvider)
            } else {
                Log.e("LocationService", "No location providers available after switch")
                callback?.onLocationUpdated(totalDistance, 0.0, "Brak dostępnych dostawców lokalizacji")
            }
        }
    }

    /**
     * Checks permission first so that a missing grant produces a status message and no exception.
     */
    private fun startLocationUpdates() {
        if (!hasLocationPermission()) {
            Log.e("LocationService", "No location permissions")
            callback?.onLocationUpdated(totalDistance, 0.0, "Brak uprawnień do lokalizacji")
            return
        }

        // Sprawdź dostępność dostawców
        checkAvailableProviders()

        // Wybierz energooszczędny dostawcę
        val provider = getBatteryEfficientProvider()

        if (provider != null) {
            startProviderUpdates(provider)
            callback?.onLocationUpdated(totalDistance, 0.0, "Szukam GPS...")
            // Runs after startProviderUpdates so that the cached fix seeds lastLocation; the first
            // live fix in the walking band can then already add distance from it.
            getLastKnownLocation(provider)
        } else {
            Log.e("LocationService", "No location providers available")
            callback?.onLocationUpdated(totalDistance, 0.0, "Brak dostępnych dostawców lokalizacji")
        }
    }

    /**
     * Every switch goes through here, and the listener is always removed before re-registering, so
     * only one provider feeds it at a time.
     */
    private fun startProviderUpdates(provider: String) {
        try {
            locationListener?.let { listener ->
                // Usuń poprzedni listener jeśli istnieje
                locationManager.removeUpdates(listener)

                // Dostosuj parametry w zależności od prowidera
                val minTime = when (provider) {
                    LocationManager.GPS_PROVIDER -> 2000L // 2 sekundy dla GPS
                    LocationManager.NETWORK_PROVIDER -> 5000L // 5 sekund dla sieci
                    else -> 3000L
                }

                val minDistance = when (provider) {
                    LocationManager.GPS_PROVIDER -> 2f // 2 metry dla GPS
                    LocationManager.NETWORK_PROVIDER -> 10f // 10 metrów dla sieci
                    else -> 5f
                }

                // Sprawdź ponownie uprawnienia przed requestLocationUpdates
                if (hasLocationPermission()) {
                    locationManager.requestLocationUpdates(
                        provider,
                        minTime,
                        minDistance,
                        listener
                    )
                    // Set only after a successful request. If the permission check fails, the
                    // listener is already removed but currentProvider keeps its old value.
                    currentProvider = provider
                    Log.d("LocationService", "Started $provider updates: minTime=$minTime, minDistance=$minDistance")
                }
            }
        } catch (e: SecurityException) {
            Log.e("LocationService", "Security exception: ${e.message}")
            callback?.onLocationUpdated(totalDistance, 0.0, "Brak uprawnień")
        } catch (e: IllegalArgumentException) {
            Log.e("LocationService", "Illegal argument: ${e.message}")
            callback?.onLocationUpdated(totalDistance, 0.0, "Błąd dostawcy: $provider")
        } catch (e: Exception) {
            Log.e("LocationService", "Error starting $provider updates: ${e.message}")
            callback?.onLocationUpdated(totalDistance, 0.0, "Błąd: ${e.message}")
        }
    }

    private fun getLastKnownLocation(provider: String) {
        try {
            if (hasLocationPermission()) {
                val lastKnownLocation = locationManager.getLastKnownLocation(provider)
                lastKnownLocation?.let { location ->
                    Log.d("LocationService", "Last known location from $provider: ${location.latitude}, ${location.longitude}")
                    lastLocation = Location(location) // Just store, don't calculate distance yet
                    // The reported speed is the cached fix's own speed converted to km/h, and
                    // totalDistance is unchanged.
                    callback?.onLocationUpdated(totalDistance, location.speed * 3.6, "Ostatnia znana lokalizacja")
                }
            }
        } catch (e: SecurityException) {
            Log.e("LocationService", "Security exception getting last location", e)
        } catch (e: Exception) {
            Log.e("LocationService", "Error getting last known location", e)
        }
    }

    /**
     * Handles one fix in four stages: derive the speed, check accuracy, check the walking band and
     * jump size, then possibly switch provider. The notification and the callback are updated for
     * every fix, accepted or not.
     */
    private fun processNewLocation(location: Location) {
        // The provider is captured once, so every threshold in this call refers to the same
        // provider even if a switch below changes the field.
        val currentProvider = this.currentProvider

        Log.d("LocationService", "New location from $currentProvider: ${location.latitude}, ${location.longitude}, Accuracy: ${location.accuracy}m, Speed: ${String.format("%.1f", location.speed * 3.6)} km/h")

        // Oblicz prędkość
        // Network fixes carry no speed, so it is taken from the distance and time since the
        // previous fix.
        val speed = if (location.hasSpeed()) location.speed * 3.6 // m/s na km/h
            else previousFix?.takeIf { location.time > it.time }?.let { it.distanceTo(location) * 3600.0 / (location.time - it.time) } ?: 0.0
        // This is updated for every fix, including ones rejected later, so a derived speed always
        // spans consecutive raw fixes. For example, 10 m in 5000 ms gives 10 * 3600 / 5000 = 7.2
        // km/h.
        previousFix = Location(location)

        // Dostosuj próg dokładności do prowidera
        val accuracyThreshold = when (currentProvider) {
            // A fix with 35 m accuracy is rejected when it comes from GPS (35 ≥ 30) but accepted
            // when it comes from network (35 < 50).
            LocationManager.GPS_PROVIDER -> 30.0 // Bardziej rygorystyczny dla GPS
            LocationManager.NETWORK_PROVIDER -> 50.0 // Mniej rygorystyczny dla sieci
            else -> 40.0
        }

        val status: String

        // Filtruj na podstawie dokładności
        if (location.accuracy < accuracyThreshold) {
            // Sprawdź czy prędkość pasuje do chodzenia
            if (speed in minimumWalkingSpeed..walkingSpeedThreshold) {
                // With no lastLocation the fix only becomes the starting point; distance is added
                // from the second fix in the walking band onwards.
                status = lastLocation?.let { lastLoc ->
                    val distance = lastLoc.distanceTo(location)

                    // Dostosuj próg odległości do prowidera
                    val distanceThreshold = when (currentProvider) {
                        LocationManager.GPS_PROVIDER -> 50.0
                        LocationManager.NETWORK_PROVIDER -> 100.0
                        else -> 75.0
                    }

                    // For example, a 60 m step over GPS is rejected, but the fix is still stored
                    // as lastLocation below, so the next step is measured from the rejected
                    // position.
                    if (distance < distanceThreshold) { // Filtruj skoki pozycji
                        totalDistance += distance
                        Log.d("LocationService", "✓ Added ${String.format("%.1f", distance)}m, Total: ${String.format("%.1f", totalDistance)}m")

                        // Only points that added distance are sent to the session, as latitude and
                        // longitude strings.
                        activitySessionViewModel.addWorldPointToCurrentActivitySession(location.latitude.toString(), location.longitude.toString())
                        "Aktywny (chodzenie)"
                    } else {
                        Log.d("LocationService", "✗ Distance too large: ${distance}m")
                        "Skok lokalizacji - pomijam"
                    }
                } ?: run {
                    Log.d("LocationService", "First location received")
                    "Gotowy do chodzenia"
                }

                // Fixes outside the walking band never reach this line, so the next step in the
                // band is measured from the last fix that was inside it.
                lastLocation = Location(location)
            } else {
                status = when {
                    speed < minimumWalkingSpeed -> "Zbyt wolno (${String.format("%.1f", speed)} km/h)"
                    speed > walkingSpeedThreshold -> "Zbyt szybko (${String.format("%.1f", speed)} km/h)"
                    else -> "Stoisz w miejscu"
                }
            }

            // Optymalizuj wybór prowidera na podstawie warunków
            optimizeProviderSelection(speed, location.accuracy)
        } else {
            status = "Słaba dokładność (${location.accuracy.toInt()}m)"
            Log.d("LocationService", "Poor accuracy: ${location.accuracy}m")

            // Jeśli dokładność jest słaba i używamy sieci, przełącz na GPS
            if (currentProvider == LocationManager.NETWORK_PROVIDER && isGpsAvailable) {
                Log.d("LocationService", "Switching to GPS due to poor network accuracy")
                // With GPS available this always selects GPS, because getBestAvailableProvider
                // checks it first.
                switchToBestAvailableProvider()
            }
        }

        // The notification is reposted with the same ID, so it replaces the existing one and does
        // not add another.
        updateNotification()
        callback?.onLocationUpdated(totalDistance, speed, status)
    }

    /**
     * The two conditions cannot both hold, because one needs speed above 2 km/h and the other
     * below. For example, 5 km/h with 25 m accuracy moves to GPS when it is enabled, and 1 km/h on
     * GPS moves to network when network is enabled.
     */
    private fun optimizeProviderSelection(speed: Double, accuracy: Float) {
        // Przełącz na GPS jeśli się poruszamy, dokładność jest słaba i GPS jest dostępny
        val shouldUseGps = speed > minimumWalkingSpeed &&
                           accuracy > 20f &&
                           isGpsAvailable

        // Przełącz na sieć jeśli stoimy w miejscu i chcemy oszczędzić baterię
        // ale tylko jeśli obecnie używamy GPS
        val shouldUseNetwork = speed < minimumWalkingSpeed &&
                               currentProvider == LocationManager.GPS_PROVIDER &&
                               isNetworkAvailable

        when {
            shouldUseGps && currentProvider != LocationManager.GPS_PROVIDER -> {
                Log.d("LocationService", "Optimizing: Switching to GPS for better accuracy during movement")
                startProviderUpdates(LocationManager.GPS_PROVIDER)
            }
            shouldUseNetwork -> {
                Log.d("LocationService", "Optimizing: Switching to Network to save battery while stationary")
                startProviderUpdates(LocationManager.NETWORK_PROVIDER)
            }
        }
    }

    /**
     * Either coarse or fine permission counts as granted here.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
               ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The channel must exist before startForeground posts the first notification, which is why
     * onCreate creates it.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Śledzenie lokalizacji",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Pokazuje aktualny dystans podczas chodzenia"
            setShowBadge(false)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Builds the initial foreground notification, which always shows 0.00 km until the first
     * processed fix triggers updateNotification.
     */
    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Licznik Dystansu")
            .setContentText("Dystans: 0.00 km")
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * For example, 1234.5 m becomes 1.2345 km, which the #0.00 pattern renders as 1.23, using the
     * default locale's decimal separator.
     */
    private fun updateNotification() {
        val distanceKm = totalDistance / 1000.0
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Licznik Dystansu")
            .setContentText("Dystans: ${distanceFormatter.format(distanceKm)} km")
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Cancelling apiJob stops any coroutines still running in apiScope, and the listener is
     * unregistered in case stopTracking was never called.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Anuluj wszystkie zadania CoroutineScope
        apiJob.cancel()

        locationListener?.let {
            locationManager.removeUpdates(it)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        Log.d("LocationService", "Service destroyed")
    }
}
