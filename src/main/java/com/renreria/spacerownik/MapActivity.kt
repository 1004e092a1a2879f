/*
 * Builds a map screen entirely in code: an osmdroid map, a distance and speed panel with a
 * start/stop button, and a slide-in side menu. onCreate wires three view models and starts
 * collecting their state flows in lifecycleScope. Then it builds the views, resolves location
 * permission to set up the map, looks up the side-menu labels and finally requests session and
 * user data. That order matters because later steps read views that earlier steps assign. Server
 * world points are copied into routePoints, split wherever the gap is large, and drawn as
 * polylines. A foreground location service is started and bound, and its connection state is kept
 * in trackingService and isServiceBound.
 */
package com.renreria.spacerownik

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.renreria.spacerownik.api.ApiClient
import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.repository.ActivitySessionRepository
import com.renreria.spacerownik.repository.AuthRepository
import com.renreria.spacerownik.repository.UserDataRepository
import com.renreria.spacerownik.security.TokenManager
import com.renreria.spacerownik.viewmodel.ActivitySessionViewModel
import com.renreria.spacerownik.viewmodel.AuthViewModel
import com.renreria.spacerownik.viewmodel.UserDataViewModel

import java.text.DecimalFormat

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Only the non-private fields and methods can be reached from outside, including the collector and
 * callback objects that are constructed with this@MapActivity.
 */
class MapActivity : AppCompatActivity() {

    /**
     * These views are assigned only while setupUI and createServiceLayout run. If setupUI throws
     * before reaching one of them, any later read of that field throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mapView: MapView
    /**
     * Both overlays are assigned only by initializeMap and setupLocationOverlay. The
     * map-without-location path leaves them unset, so onDestroy checks isInitialized before using
     * them.
     */
    private lateinit var locationOverlay: MyLocationNewOverlay
    private lateinit var compassOverlay: CompassOverlay
    private lateinit var btnStartStop: Button
    private lateinit var tvDistance: TextView
    private lateinit var tvSpeed: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvCongratulations: TextView
    private lateinit var sideMenu: LinearLayout
    private lateinit var btnMenu: Button
    private lateinit var tvUserName: TextView
    private lateinit var tvUserStats: TextView
    /**
     * Flipped before the animation starts, so it holds the state the menu is heading to, not the
     * state currently on screen.
     */
    private var isMenuOpen = false

    /**
     * The world-points collector replaces this list wholesale. loadUserRoutes works on a snapshot
     * of it, so changes made after that call start are not drawn.
     */
    val routePoints = mutableListOf<RoutePoint>()
    /**
     * Holds only the polylines this class added. They can then be removed on redraw without
     * touching the location, compass, rotation or scale overlays, which share mapView.overlays.
     */
    private val routeOverlays = mutableListOf<Polyline>()
    /**
     * Set in onServiceConnected, and cleared on disconnect and in stopTrackingService.
     */
    private var trackingService: LocationTrackingService? = null

    /**
     * Shown in the menu until user data loads successfully. With the empty group, the header reads
     * "Użytkownik | ".
     */
    var apiIdentifier: String = "Użytkownik"
    var apiGroup: String = ""
    /**
     * Every display divides this by 1000 and adds "km". For example, 8000.0 shows as "8.00 km".
     */
    var apiTraveledDistance = 0.0
    /**
     * No method in this class assigns it. It is read to choose between begin and end in
     * toggleTracking, to choose the logout path, by the 15-second GPS check and when the service
     * reconnects.
     */
    var apiIsActivitySessionActive = false
    var wantsToLogOut = false

    /**
     * Constructed directly in onCreate rather than obtained from a provider, so each new activity
     * instance builds fresh view models and repositories.
     */
    lateinit var authViewModel: AuthViewModel
    private lateinit var userDataViewModel: UserDataViewModel
    lateinit var activitySessionViewModel: ActivitySessionViewModel

    /**
     * Each job holds the coroutine collecting one flow. They run in lifecycleScope, which cancels
     * them when the activity is destroyed.
     */
    private var authStateJob: Job? = null
    private var userStateJob: Job? = null
    private var activitySessionStateJob: Job? = null
    private var worldPointsStateJob: Job? = null
    private var addWorldPointStateJob: Job? = null
    private var traveledDistanceJob: Job? = null

    /**
     * True between onServiceConnected and an unbind or disconnect. It guards unbindService, which
     * throws IllegalArgumentException for a connection that is not bound.
     */
    private var isServiceBound = false

    /**
     * Bound to the main looper, so the delayed runnables can touch views directly. onDestroy
     * removes every pending runnable.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val updateInterval = 2000L

    // Próg dla szybkiego chodzenia (w km/h) - więcej niż chodzenie, mniej niż bieganie
    private val walkingSpeedThreshold = 5.0 // km/h - próg między chodzeniem a bieganiem
    private val minimumWalkingSpeed = 1.8 // km/h - minimalna prędkość chodzenia

    // Próg do gratulacji
    private val congratulationsThreshold = 8000.0 // 8 km w metrach
    /**
     * Per activity instance and not persisted, so a recreated activity can show the message again.
     */
    private var congratulationsShown = false

    /**
     * Both formatters use the default locale's decimal separator and DecimalFormat's default
     * HALF_EVEN rounding. For example, 0.034 km becomes "0.03" and 4.2 becomes "4.2".
     */
    private val distanceFormatter = DecimalFormat("#0.00")
    private val speedFormatter = DecimalFormat("#0.0")

    /**
     * Registered as a property initializer, so it exists before the activity is started, as the
     * Activity Result API requires. An empty result map, as when the request is cancelled, skips
     * the check and still calls initializeMap.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.isNotEmpty()) {
            var allGranted = true
            // Both fine and coarse location are requested. Granting only approximate location
            // leaves fine denied, so allGranted becomes false and the map loads without the
            // location overlays.
            permissions.forEach { (_, granted) ->
                if (!granted) allGranted = false
            }
            if (!allGranted) {
                Toast.makeText(this, "Location permission required for full functionality", Toast.LENGTH_LONG).show()
                initializeMapWithoutLocation()
                return@registerForActivityResult
            }
        }
        initializeMap()
    }

    /**
     * Order matters here. setupUI must run before checkPermissions, because both map-init paths
     * use mapView. It must also run before setupUIForSideMenu, which needs sideMenu. Any exception
     * skips every later step and only logs and shows a toast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // osmdroid settings are loaded and a user agent is set before setupUI creates the
            // MapView, so tile requests carry the package name.
            Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
            Configuration.getInstance().userAgentValue = packageName

            // One TokenManager and one ApiClient are shared by all three repositories.
            val tokenManager = TokenManager(this)
            val apiClient = ApiClient(tokenManager)
            val authRepository = AuthRepository(apiClient.getAuthService(), tokenManager)

            authViewModel = AuthViewModel(authRepository)

            val userDataRepository = UserDataRepository(apiClient.getUserService(), tokenManager)
            userDataViewModel = UserDataViewModel(userDataRepository)

            val activitySessionRepository = ActivitySessionRepository(apiClient.getActivitySessionService())
            activitySessionViewModel = ActivitySessionViewModel(activitySessionRepository)

            setupObservers()

            activitySessionViewModel.getTraveledDistanceFromAllActivitySessions()

            setupUI()
            checkPermissions()

            setupUIForSideMenu()

            // Requested only after setupUIForSideMenu. The user-data success branch calls
            // updateUserDataToMenu, which needs tvUserName and tvUserStats to be assigned.
            activitySessionViewModel.getActivitySession()
            userDataViewModel.getUserData()

        } catch (e: Exception) {
            Log.e("MapActivity", "Error in onCreate: ${e.message}", e)
            Toast.makeText(this, "Error initializing map: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Six collectors in total. The auth, session and distance flows have nulls dropped by
     * filterNotNull and are handed to collector objects that receive this activity. The user,
     * world-point and added-point flows are handled inline by ApiResponse type.
     */
    private fun setupObservers() {

        authStateJob = lifecycleScope.launch {
            authViewModel.state.filterNotNull().collect(MapAuthStateCollector(this@MapActivity))
        }

        userStateJob = lifecycleScope.launch {
            userDataViewModel.state.collect { state ->
                when (state) {
                    is ApiResponse.Loading -> {
                        Log.d("MapActivity", "User data loading...")
                    }
                    is ApiResponse.Success -> {
                        Log.d("MapActivity", "User data loaded successfully")
                        // The identifier and group are stored first, so the menu refresh that
                        // follows shows the new values.
                        apiIdentifier = state.data.identifier
                        apiGroup = state.data.group

                        updateUserDataToMenu()
                    }
                    is ApiResponse.Error -> {
                        Log.e("MapActivity", "User data error: ${state.message}")
                        Toast.makeText(this@MapActivity, state.message, Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        Log.d("MapActivity", "User data state: Idle")
                    }
                }
            }
        }

        activitySessionStateJob = lifecycleScope.launch {
            activitySessionViewModel.state.filterNotNull().collect(MapSessionStateCollector(this@MapActivity))
        }

        worldPointsStateJob = lifecycleScope.launch {
            activitySessionViewModel.worldPointsState.collect { state ->
                when (state) {
                    is ApiResponse.Loading -> {
                        Log.d("MapActivity", "Loading activity session state...")
                    }
                    is ApiResponse.Success -> {
                        Log.d("MapActivity", "Successfully got world points from current activity session")

                        // The list is cleared before adding, so repeated successful fetches
                        // replace the points instead of appending duplicates. Only latitude and
                        // longitude are kept from each server point.
                        routePoints.clear()
                        routePoints.addAll(state.data.map { RoutePoint(it.latitude, it.longitude) })

                        // Redraws immediately from the new points. An empty result leaves the old
                        // polylines on the map, because loadUserRoutes does nothing for an empty
                        // list.
                        loadUserRoutes()
                    }
                    is ApiResponse.Error -> {
                        Log.e("MapActivity", "World points error: ${state.message}")
                        Toast.makeText(this@MapActivity, state.message, Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        Log.d("MapActivity", "Got world points error idle state...")
                    }
                }
            }
        }

        // Only logs and shows toasts and never touches routePoints.
        addWorldPointStateJob = lifecycleScope.launch {
            activitySessionViewModel.addedWorldPointState.collect { state ->
                when (state) {
                    is ApiResponse.Loading -> {
                        Log.d("MapActivity", "Loading activity session state...")
                    }
                    is ApiResponse.Success -> {
                        Log.d("MapActivity", "Successfully got world points from current activity session")
                    }
                    is ApiResponse.Error -> {
                        Log.e("MapActivity", "World points error: ${state.message}")
                        Toast.makeText(this@MapActivity, state.message, Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        Log.d("MapActivity", "Got world points error idle state...")
                    }
                }
            }
        }

        // Only non-null distance values reach the collector.
        traveledDistanceJob = lifecycleScope.launch {
            activitySessionViewModel.traveledDistanceState.filterNotNull().collect(MapDistanceCollector(this@MapActivity))
        }
    }

    /**
     * The children are added top to bottom in a vertical LinearLayout. The map container and the
     * service panel both have height 0 and weight 1, so they split the leftover height equally.
     * Margins passed as plain numbers are pixels, while values passed through dipToPx are
     * density-independent.
     */
    private fun setupUI() {
        try {
            // Główny kontener - pełnoekranowy z oknem aplikacji
            val rootLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.parseColor("#F5F5F5"))
                fitsSystemWindows = true // Respektuje system bars
            }

            // Spacer dla status bar
            val statusBarSpacer = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getStatusBarHeight()
                )
                setBackgroundColor(Color.TRANSPARENT)
            }
            rootLayout.addView(statusBarSpacer)

            // Przycisk menu (hamburger) - po prawej stronie
            btnMenu = Button(this).apply {
                text = "☰"
                layoutParams = LinearLayout.LayoutParams(
                    dipToPx(50),
                    dipToPx(50)
                ).apply {
                    gravity = Gravity.END
                    setMargins(0, dipToPx(16), dipToPx(16), 0)
                }
                setBackgroundResource(R.drawable.menu_button_background)
                setTextColor(Color.WHITE)
                textSize = 18f
                // The tap only toggles the menu. Labels are refreshed by toggleSideMenu when it
                // opens.
                setOnClickListener { toggleSideMenu() }
            }
            rootLayout.addView(btnMenu)

            // TextView dla gratulacji (początkowo niewidoczny)
            tvCongratulations = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(24, 16, 24, 16)
                }
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#FF6B00"))
                setTypeface(null, android.graphics.Typeface.BOLD)
                textSize = 18f
                setPadding(16, 12, 16, 12)
                setBackgroundResource(R.drawable.congratulations_background)
                // Stays GONE until showCongratulations, so it takes no space in the layout.
                visibility = View.GONE
            }
            rootLayout.addView(tvCongratulations)

            // Kontener mapy - wysokość 0 z wagą 1.0, zajmuje dostępną przestrzeń
            val mapContainer = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1.0f
                ).apply {
                    setMargins(16, 8, 16, 8)
                }
                setBackgroundResource(R.drawable.map_container_background)
                setPadding(4, 4, 4, 4)
            }

            mapView = MapView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            mapContainer.addView(mapView)
            rootLayout.addView(mapContainer)

            // Main control panel z prostym układem - ten również zajmie dostępną przestrzeń
            rootLayout.addView(createServiceLayout())

            // Side menu (ukryte domyślnie)
            sideMenu = layoutInflater.inflate(R.layout.side_menu, null) as LinearLayout
            sideMenu.layoutParams = LinearLayout.LayoutParams(
                dipToPx(300),
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.END
            }
            sideMenu.visibility = View.GONE
            // The offset equals the menu's width, which places it fully off its right edge.
            // toggleSideMenu animates between this value and 0.
            sideMenu.translationX = dipToPx(300).toFloat()
            rootLayout.addView(sideMenu)

            // Przycisk wylogowania
            sideMenu.findViewById<Button>(R.id.btnLogout).setOnClickListener {
                logout()
            }

            // Przycisk odświeżania trasy
            sideMenu.findViewById<Button>(R.id.btnRefreshRoute).setOnClickListener {
                loadUserRoutes()
                toggleSideMenu()
                Toast.makeText(this, "Trasa odświeżona", Toast.LENGTH_SHORT).show()
            }

            // Spacer dla navigation bar
            val navigationBarSpacer = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getNavigationBarHeight()
                )
                setBackgroundColor(Color.TRANSPARENT)
            }
            rootLayout.addView(navigationBarSpacer)

            // Called only after the whole tree is built, so a failure above falls through to the
            // error view instead of a half-built screen.
            setContentView(rootLayout)

            // Ukryj ActionBar dla pełnoekranowego widoku
            supportActionBar?.hide()

        } catch (e: Exception) {
            Log.e("MapActivity", "Error setting up UI: ${e.message}", e)
            val errorView = TextView(this).apply {
                text = "Error setting up UI. Please restart app."
            }
            // After this fallback, any view field not reached before the exception stays
            // unassigned.
            setContentView(errorView)
        }
    }

    // Pomocnicze metody
    private fun getStatusBarHeight(): Int {
        // getIdentifier returns 0 when the platform dimen is not found, and the height is then
        // taken as 0. The result is never below 24dp. At density 2.0, for example, a missing
        // resource gives 48px.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
        return maxOf(statusBarHeight, dipToPx(24))
    }

    private fun getNavigationBarHeight(): Int {
        // Same lookup for the navigation bar, with a floor of 8dp. At density 2.0, for example, a
        // missing resource gives 16px.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val navBarHeight = if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
        return maxOf(navBarHeight, dipToPx(8))
    }

    private fun dipToPx(dip: Int): Int {
        // applyDimension multiplies by the display density, and toInt truncates. For example, 50dp
        // at density 2.625 is 131.25, which becomes 131px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Assigns tvDistance, tvSpeed, tvStatus and btnStartStop as side effects. setupUI must call it
     * before any of those fields are used.
     */
    private fun createServiceLayout(): LinearLayout {
        val serviceLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f // Ta sama waga co mapa
            ).apply {
                setMargins(16, 8, 16, 16)
            }
            setBackgroundResource(R.drawable.panel_background)
            elevation = 8f
        }

        // Tytuł panelu
        val titleText = TextView(this).apply {
            text = "🏃 Licznik Dystansu"
            textSize = 22f
            setTextColor(Color.parseColor("#2E7D32"))
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 20, 0, 16)
            }
        }
        serviceLayout.addView(titleText)

        // Kontener na statystyki
        val statsContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
            ).apply {
                setMargins(16, 0, 16, 0)
            }
            setBackgroundResource(R.drawable.stats_background)
            setPadding(32, 20, 32, 20)
        }

        // Prominent dystans z wolnym miejscem
        tvDistance = TextView(this).apply {
            // Uses whatever distance is stored when the panel is built. For the initial 0.0, that
            // is "0.00 km" until updateUIFromService runs.
            text = "${distanceFormatter.format(apiTraveledDistance / 1000)} km"
            textSize = 28f
            setTextColor(Color.parseColor("#1976D2"))
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 4)
            }
        }
        statsContainer.addView(tvDistance)

        // Label dla dystansu z wolnym miejscem
        val distanceLabel = TextView(this).apply {
            text = "Przebyty dystans"
            textSize = 14f
            setTextColor(Color.parseColor("#666666"))
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 16)
            }
        }
        statsContainer.addView(distanceLabel)

        // Prędkość
        tvSpeed = TextView(this).apply {
            text = "0.0 km/h"
            textSize = 18f
            setTextColor(Color.parseColor("#F57C00"))
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 4)
            }
        }
        statsContainer.addView(tvSpeed)

        // Label dla prędkości
        val speedLabel = TextView(this).apply {
            text = "Aktualna prędkość"
            textSize = 12f
            setTextColor(Color.parseColor("#666666"))
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 20)
            }
        }
        statsContainer.addView(speedLabel)

        // Status
        tvStatus = TextView(this).apply {
            text = "Gotowy do startu"
            textSize = 14f
            setTextColor(Color.parseColor("#424242"))
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        statsContainer.addView(tvStatus)

        serviceLayout.addView(statsContainer)

        // Kontener na przyciski
        val buttonContainer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(16, 24, 16, 20)
            }
        }

        btnStartStop = Button(this).apply {
            text = "START"
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dipToPx(60)
            ).apply {
                setMargins(8, 8, 8, 8)
            }
            setBackgroundResource(R.drawable.button_start)
            setTextColor(Color.WHITE)
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            // The button does not touch the service directly. toggleTracking only asks the session
            // view model to begin or end a session.
            setOnClickListener { toggleTracking() }
        }
        buttonContainer.addView(btnStartStop)

        serviceLayout.addView(buttonContainer)
        return serviceLayout
    }

    /**
     * When opening, the menu is made visible before sliding in so the movement is seen. When
     * closing, GONE is set only in the end action, so the menu stays visible while it slides out.
     */
    private fun toggleSideMenu() {
        isMenuOpen = !isMenuOpen

        if (isMenuOpen) {
            sideMenu.visibility = View.VISIBLE
            sideMenu.animate()
                .translationX(0f)
                .setDuration(300)
                .start()

            // Refreshed on every open, so the menu shows the latest identifier, group and distance
            // even if they changed while it was closed.
            updateUserDataToMenu()
        } else {
            sideMenu.animate()
                .translationX(dipToPx(300).toFloat())
                .setDuration(300)
                .withEndAction {
                    sideMenu.visibility = View.GONE
                }
                .start()
        }
    }

    /**
     * Needs sideMenu from setupUI. If setupUI failed before inflating it, this throws inside
     * onCreate's try block.
     */
    private fun setupUIForSideMenu() {
        tvUserName = sideMenu.findViewById(R.id.tvUserName)
        tvUserStats = sideMenu.findViewById(R.id.tvUserStats)
    }

    /**
     * Reads the three api fields at call time. It runs on user-data success and on each menu open,
     * and requires setupUIForSideMenu to have run.
     */
    fun updateUserDataToMenu() {
        tvUserName.text = "$apiIdentifier | $apiGroup"
        tvUserStats.text = "Dystans przebyty: ${distanceFormatter.format(apiTraveledDistance / 1000)} km"
    }

    /**
     * With an active session, the session is ended on the server first, instead of logging out
     * directly. wantsToLogOut makes the session observer log out once the session has ended, and
     * the auth observer opens the login screen when the logout succeeds.
     */
    private fun logout(){

        // The toast is shown in both branches. In the session branch, the logout itself happens
        // later.
        Toast.makeText(this, "Wylogowywanie...", Toast.LENGTH_SHORT).show()

        if(apiIsActivitySessionActive){
            wantsToLogOut = true

            activitySessionViewModel.endActivitySession()
        }else{
            authViewModel.logout()
        }
   }

    /**
     * Only triggers the request. The points arrive through the worldPointsState collector, which
     * replaces routePoints and redraws.
     */
    fun fetchUserRoute() {
        try {
            activitySessionViewModel.getAllWorldPointsFromCurrentActivitySession()
        } catch (e: Exception) {
            Log.e("MapActivity", "Error fetching route: ${e.message}")
        }
    }

    /**
     * Runs on lifecycleScope's main dispatcher. With an empty list nothing changes and no toast
     * appears. If every point is isolated, the old polylines are removed, nothing is drawn, the
     * camera stays put, and the toast reports 0 routes.
     */
    fun loadUserRoutes() {
        lifecycleScope.launch {
            try {
                // Rozdziel punkty na oddzielne grupy na podstawie ciągłości
                val pointsList = routePoints.toList()
                if (pointsList.isNotEmpty()) {
                    val routeGroups = groupPointsIntoRoutes(pointsList)

                    // Usuń stare trasy z mapy
                    routeOverlays.forEach { overlay ->
                        mapView.overlays.remove(overlay)
                    }
                    routeOverlays.clear()

                    // Narysuj każdy route osobno
                    for (routeGroup in routeGroups) {
                        drawSingleRoute(routeGroup)
                    }

                    // Ustaw widok na pierwszą grupę punktów
                    if (routeGroups.isNotEmpty() && routeGroups[0].isNotEmpty()) {
                        val firstGroup = routeGroups[0]
                        mapView.controller.animateTo(
                            GeoPoint(firstGroup.first().latitude, firstGroup.first().longitude)
                        )
                        mapView.controller.setZoom(13.0)
                    }

                    mapView.invalidate()
                    Toast.makeText(
                        this@MapActivity,
                        "Załadowano ${routeGroups.size} tras",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                Log.e("MapActivity", "Error loading routes: ${e.message}")
                Toast.makeText(
                    this@MapActivity,
                    "Błąd ładowania tras",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Walks consecutive pairs and starts a new group whenever the gap exceeds 150 m. Groups with a
     * single point are dropped. For example, A-B 100 m, B-C 400 m, C-D 20 m and D-E 300 m gives
     * [A,B] and [C,D], and E is dropped. Fewer than two points gives an empty list.
     */
    private fun groupPointsIntoRoutes(points: List<RoutePoint>): List<List<RoutePoint>> {
        if (points.size < 2) return emptyList()

        val routes = mutableListOf<MutableList<RoutePoint>>()
        val maxDistance = 150f // Maksymalna odległość między kolejnymi punktami (150 metrów)

        var currentRoute = mutableListOf<RoutePoint>()
        currentRoute.add(points[0])

        for (i in 1 until points.size) {
            val previousPoint = points[i - 1]
            val currentPoint = points[i]

            // Sprawdź odległość od poprzedniego punktu
            val distance = calculateDistance(
                previousPoint.latitude, previousPoint.longitude,
                currentPoint.latitude, currentPoint.longitude
            )

            // Uses <=, so a gap of exactly 150 m stays in the current route.
            if (distance <= maxDistance) {
                // Punkt należy do bieżącej trasy
                currentRoute.add(currentPoint)
            } else {
                // Za duża przerwa - zakończ bieżącą trasę i zacznij nową
                if (currentRoute.size > 1) {
                    routes.add(currentRoute)
                }
                currentRoute = mutableListOf(currentPoint)
            }
        }

        // Dodaj ostatnią trasę
        if (currentRoute.size > 1) {
            routes.add(currentRoute)
        }

        return routes
    }

    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val results = FloatArray(1)
        // Location.distanceBetween writes the ellipsoidal distance in metres into results[0].
        // Bearings would only be written if the array were longer.
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return results[0]
    }

    /**
     * The polyline is appended to mapView.overlays, so it draws above overlays added earlier. It
     * is also recorded in routeOverlays so the next loadUserRoutes can remove it.
     */
    private fun drawSingleRoute(routeGroup: List<RoutePoint>) {
        try {
            val geoPoints = routeGroup.map { routePoint ->
                GeoPoint(routePoint.latitude, routePoint.longitude)
            }

            val polyline = Polyline().apply {
                setPoints(geoPoints)
                color = Color.parseColor("#2196F3")
                width = 12f
                // Geodesic segments follow great-circle arcs. Over gaps of at most 150 m they
                // differ little from straight lines.
                isGeodesic = true
            }

            mapView.overlays.add(polyline)
            routeOverlays.add(polyline)

        } catch (e: Exception) {
            Log.e("MapActivity", "Error drawing single route: ${e.message}")
        }
    }

    /**
     * Updates the button and status first, then schedules a check, then either reuses the bound
     * service or starts and binds it. Each call posts another 15-second check.
     */
    fun startTracking() {
        try {
            // Zmień przycisk na STOP
            btnStartStop.text = "STOP"
            btnStartStop.setBackgroundResource(R.drawable.button_stop)
            tvStatus.text = "Status: Uruchamianie..."

            // Po 15 s bez danych GPS pokaż ostrzeżenie
            handler.postDelayed({
                // The warning appears only if the session is still active and the status still
                // contains one of the two startup phrases. Any status update that replaced the
                // text suppresses it.
                if (apiIsActivitySessionActive) {
                    val statusText = tvStatus.text.toString()
                    if (statusText.contains("Uruchamianie") || statusText.contains("Szukam GPS")) {
                        tvStatus.text = "Status: Brak danych GPS - wyjdź na zewnątrz"
                        Toast.makeText(this, "Brak danych GPS, wyjdź na otwartą przestrzeń", Toast.LENGTH_LONG).show()
                    }
                }
            }, 15000)

            // On the start-and-bind path, tracking begins only in onServiceConnected, and only if
            // apiIsActivitySessionActive is true by then.
            if (isServiceBound && trackingService != null) {
                trackingService?.startTracking()
            } else {
                startTrackingService()
            }

            Toast.makeText(
                this@MapActivity,
                "Rozpoczęto liczenie dystansu",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Log.e("MapActivity", "Error toggling tracking: ${e.message}", e)
            Toast.makeText(this@MapActivity, "Error toggling tracking", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only tells the service to stop tracking. The service stays bound and running. If
     * trackingService is null, the ?. skips the call, but the UI still switches to START.
     */
    fun stopTracking() {
        try {

            btnStartStop.text = "START"
            btnStartStop.setBackgroundResource(R.drawable.button_start)
            tvStatus.text = "Status: Nieaktywny"

            trackingService?.stopTracking()

            Toast.makeText(
                this@MapActivity,
                "Zatrzymano liczenie dystansu",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Log.e("MapActivity", "Error toggling tracking: ${e.message}", e)
            Toast.makeText(this@MapActivity, "Error toggling tracking", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The only thing it does is send a begin or end request chosen by apiIsActivitySessionActive.
     * It changes neither the button nor the service.
     */
    private fun toggleTracking() {
        try {
            if (!apiIsActivitySessionActive) {
                activitySessionViewModel.beginActivitySession()
            } else {
                activitySessionViewModel.endActivitySession()
            }
        } catch (e: Exception) {
            Log.e("MapActivity", "Error toggling tracking: ${e.message}", e)
            Toast.makeText(this@MapActivity, "Error toggling tracking", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sprawdza czy użytkownik osiągnął 8km i pokazuje gratulacje
     */
    fun checkCongratulations(distance: Double) {
        // For example, 7999.9 does nothing. The first call with 8000.0 or more shows the message,
        // and every later call is skipped by congratulationsShown.
        if (distance >= congratulationsThreshold && !congratulationsShown) {
            congratulationsShown = true
            showCongratulations()
        }
    }

    /**
     * The alpha animation fades in and out for 1 s each way with no end. The handler clears it and
     * hides the text after 10 s, unless onDestroy removes that pending runnable first.
     */
    private fun showCongratulations() {
        tvCongratulations.text = "🎉 BRAWO! Przeszedłeś 8 km! Jesteś niesamowity! 🎉"

        // Pulsująca animacja dla gratulacji
        val fadeIn = AlphaAnimation(0f, 1f).apply {
            duration = 1000
            repeatMode = AlphaAnimation.REVERSE
            repeatCount = AlphaAnimation.INFINITE
        }

        tvCongratulations.startAnimation(fadeIn)
        tvCongratulations.visibility = View.VISIBLE

        // Toast z gratulacjami
        Toast.makeText(
            this@MapActivity,
            "BRAWO! Osiągnąłeś 8 km! 🏆",
            Toast.LENGTH_LONG
        ).show()

        // Automatycznie ukryj gratulacje po 10 sekundach
        handler.postDelayed({
            tvCongratulations.clearAnimation()
            tvCongratulations.visibility = View.GONE
        }, 10000)
    }

    /**
     * startForegroundService keeps the service running after it is unbound, and the system expects
     * the service to call startForeground soon after. bindService with BIND_AUTO_CREATE delivers
     * the connection later, on the main thread.
     */
    private fun startTrackingService() {
        val intent = Intent(this@MapActivity, LocationTrackingService::class.java)
        startForegroundService(intent)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun stopTrackingService() {
        if (isServiceBound) {
            unbindService(serviceConnection)
            isServiceBound = false
        }
        trackingService = null
    }

    private val serviceConnection = object : ServiceConnection {
        // The binder is cast to LocationTrackingService.LocalBinder. The callback is installed
        // before any startTracking call on the service, so updates have a receiver.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d("MapActivity", "Service connected")
            val binder = service as LocationTrackingService.LocalBinder
            trackingService = binder.getService()
            trackingService?.setCallback(MapServiceLocationCallback(this@MapActivity))
            isServiceBound = true

            // Synchronizuj stan z serwisem jeśli śledzenie już aktywne
            if (apiIsActivitySessionActive) {
                Log.d("MapActivity", "Restoring tracking state")
                btnStartStop.text = "STOP"
                tvStatus.text = "Status: Łączenie z usługą GPS..."
                trackingService?.startTracking()
            }
        }

        // The system calls this when the service's process dies, not when unbindService is called.
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d("MapActivity", "Service disconnected")
            trackingService = null
            isServiceBound = false

            // Jeśli śledzenie aktywne ale serwis rozłączony
            if (apiIsActivitySessionActive) {
                tvStatus.text = "Status: Utracono połączenie z usługą GPS"
            }
        }
    }

    /**
     * Refreshes only the distance label. The overload below also updates speed, status and speed
     * colour.
     */
    fun updateUIFromService() {
        tvDistance.text = "${distanceFormatter.format(apiTraveledDistance / 1000)} km"
    }

    /**
     * For example, a speed of 4.2 and a status string give "4.2 km/h" in the middle band's colour,
     * with the status text replacing the current one.
     */
    fun updateUIFromService(speed: Double, status: String) {
        tvDistance.text = "${distanceFormatter.format(apiTraveledDistance / 1000)} km"
        tvSpeed.text = "${speedFormatter.format(speed)} km/h"
        tvStatus.text = status

        // Kolorowanie prędkości
        when {
            speed < minimumWalkingSpeed -> {
                tvSpeed.setTextColor(Color.parseColor("#757575")) // Szary dla niskiej prędkości
            }
            speed < walkingSpeedThreshold -> {
                tvSpeed.setTextColor(Color.parseColor("#F57C00")) // Pomarańczowy dla chodzenia
            }
            else -> {
                tvSpeed.setTextColor(Color.parseColor("#D32F2F")) // Czerwony dla biegania
            }
        }
    }

    /**
     * Any missing permission sends the request through the launcher. Its callback then picks
     * initializeMap or initializeMapWithoutLocation, so the map is set up on either path.
     */
    private fun checkPermissions() {
        try {
            val permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )

            var allPermissionsGranted = true
            permissions.forEach { permission ->
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false
                }
            }

            if (allPermissionsGranted) {
                initializeMap()
            } else {
                requestPermissionLauncher.launch(permissions)
            }
        } catch (e: Exception) {
            Log.e("MapActivity", "Error checking permissions: ${e.message}", e)
            initializeMapWithoutLocation()
        }
    }

    /**
     * Overlays are added in this order: location, compass, rotation, scale. Overlays added later
     * are drawn on top. A failure partway through leaves the overlays added so far in place.
     */
    private fun initializeMap() {
        try {
            mapView.setTileSource(TileSourceFactory.MAPNIK)
            mapView.setMultiTouchControls(true)

            val mapController = mapView.controller
            val warsaw = GeoPoint(52.2297, 21.0122)
            mapController.setZoom(13.0)
            mapController.setCenter(warsaw)

            setupLocationOverlay()

            compassOverlay = CompassOverlay(
                this,
                InternalCompassOrientationProvider(this),
                mapView
            ).apply {
                enableCompass()
            }
            mapView.overlays.add(compassOverlay)

            val rotationGestureOverlay = RotationGestureOverlay(mapView)
            rotationGestureOverlay.isEnabled = true
            mapView.overlays.add(rotationGestureOverlay)

            val scaleBarOverlay = ScaleBarOverlay(mapView)
            mapView.overlays.add(scaleBarOverlay)

        } catch (e: Exception) {
            Log.e("MapActivity", "Error initializing map: ${e.message}", e)
            Toast.makeText(this, "Error initializing map", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Same base map and centre, but with no overlays. compassOverlay and locationOverlay stay
     * unassigned on this path.
     */
    private fun initializeMapWithoutLocation() {
        try {
            mapView.setTileSource(TileSourceFactory.MAPNIK)
            mapView.setMultiTouchControls(true)

            val mapController = mapView.controller
            val warsaw = GeoPoint(52.2297, 21.0122)
            mapController.setZoom(13.0)
            mapController.setCenter(warsaw)

            Toast.makeText(this, "Map loaded without location services", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e("MapActivity", "Error initializing map without location: ${e.message}", e)
        }
    }

    private fun setupLocationOverlay() {
        try {
            // enableMyLocation starts location updates from the GPS provider. enableFollowLocation
            // recentres the map on each fix. The accuracy circle is drawn around the position.
            locationOverlay = MyLocationNewOverlay(GpsMyLocationProvider(this), mapView)
            locationOverlay.enableMyLocation()
            locationOverlay.enableFollowLocation()

            locationOverlay.setDrawAccuracyEnabled(true)

            mapView.overlays.add(locationOverlay)

        } catch (e: Exception) {
            Log.e("MapActivity", "Error setting up location overlay: ${e.message}", e)
            Toast.makeText(this, "Error setting up location services", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // osmdroid's MapView needs its onResume and onPause forwarded from the activity.
            mapView.onResume()
            checkLocationSettings()
        } catch (e: Exception) {
            Log.e("MapActivity", "Error in onResume: ${e.message}", e)
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            mapView.onPause()
        } catch (e: Exception) {
            Log.e("MapActivity", "Error in onPause: ${e.message}", e)
        }
    }

    /**
     * Warns only when both GPS and network providers are off, so either one enabled is enough. It
     * overwrites tvStatus, and it runs on every resume.
     */
    private fun checkLocationSettings() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        if (!gpsEnabled && !networkEnabled) {
            Toast.makeText(this, "Włącz GPS dla dokładnego śledzenia", Toast.LENGTH_LONG).show()
            tvStatus.text = "Status: Włącz GPS"
        }
    }

    fun goToLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish() // Zamknij obecną aktywność, aby użytkownik nie mógł wrócić do private sekcji po wylogowaniu
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Nakładki istnieją tylko, gdy mapa została zainicjalizowana z lokalizacją
            if (::compassOverlay.isInitialized) {
                compassOverlay.disableCompass()
            }
            if (::locationOverlay.isInitialized) {
                locationOverlay.disableMyLocation()
            }
            // Removes the pending 15-second GPS check and 10-second hide, so neither touches views
            // after destruction.
            handler.removeCallbacksAndMessages(null)

            // Unbinding does not stop the service that startForegroundService started, so it keeps
            // running after the activity is gone.
            if (isServiceBound) {
                unbindService(serviceConnection)
                isServiceBound = false
            }

        } catch (e: Exception) {
            Log.e("MapActivity", "Error in onDestroy: ${e.message}", e)
        }
    }
}
