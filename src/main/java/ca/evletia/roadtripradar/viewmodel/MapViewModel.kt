package ca.evletia.roadtripradar.viewmodel

import android.content.Context
import android.net.*
import androidx.compose.runtime.*
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ca.evletia.roadtripradar.BuildConfig
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.*
import ca.evletia.roadtripradar.model.*
import ca.evletia.roadtripradar.ui.awaitPendingCameraInfo
import ca.evletia.roadtripradar.ui.evaluateWhatsNew
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.ui.tutorial.stepsFor
import java.util.PriorityQueue
import kotlin.coroutines.cancellation.CancellationException
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.*
import kotlinx.serialization.json.Json
import org.maplibre.spatialk.geojson.BoundingBox
import org.maplibre.spatialk.geojson.Position
import org.maplibre.spatialk.turf.measurement.distance
import org.maplibre.spatialk.units.International
import org.maplibre.spatialk.units.extensions.inMeters

/**
 * The one view model of the map screen: settings mirrored from [PreferencesRepository] as
 * Compose state, and the state of location, weather, route, places, themes, drawer and tour.
 */
class MapViewModel(
    val appContext: Context,
    val prefsRepo: PreferencesRepository,
    val customThemeRepo: CustomThemeRepository,
    val openMeteoRepository: OpenMeteoRepository,
) : ViewModel() {

    // ── Core ──────────────────────────────────────

    /** The settings states, so a reset can read them all back from the preferences. */
    private val persistedStates = mutableListOf<PersistedState<*>>()

    /**
     * A Compose state that starts from the preferences and writes each new value through to
     * them, so the screen and the stored setting never disagree.
     */
    private inner class PersistedState<T>(private val read: () -> T, private val write: (T) -> Unit) :
        ReadWriteProperty<Any?, T> {
        private val state = mutableStateOf(read())
        init { persistedStates += this }
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            state.value = value
            write(value)
        }
        fun reload() { state.value = read() }
    }

    /** Declares a setting backed by the preferences, e.g. `var useMetric by persisted(...)`. */
    private fun <T> persisted(read: () -> T, write: (T) -> Unit) = PersistedState(read, write)

    /** Puts every setting back to its default and refreshes the states that mirror them. */
    fun resetSettings() {
        prefsRepo.resetSettings()
        persistedStates.forEach { it.reload() }
        restoreWeatherMode()
    }

    /** Screen size in dp, set by MapScreen on each composition. */
    var screenWidthDp by mutableStateOf(0)
    var screenHeightDp by mutableStateOf(0)

    /** The driver's position for search distances; null without a fix. */
    var userPositionForSearch by mutableStateOf<Position?>(null)

    /** The camera as last composed; null until the map has composed once. */
    data class CameraInfo(val lat: Double, val lon: Double, val zoom: Double, val bearing: Double)
    var pendingCameraInfo by mutableStateOf<CameraInfo?>(null)

    /** Runs once after the first composition of the map screen. */
    fun loadInitialData() {
        startNetworkMonitoring()
        restoreWeatherMode()
        refreshCustomThemeState()
        evaluateWhatsNew(this)
        // Places autoload once the camera has reported where the map is.
        viewModelScope.launch { awaitPendingCameraInfo(this@MapViewModel) }
    }

    // ── Location ──────────────────────────────────────

    var useGps by persisted({ prefsRepo.useGps }, { prefsRepo.useGps = it })
    var useMetric by persisted({ prefsRepo.useMetric }, { prefsRepo.useMetric = it })
    var keepScreenOn by persisted({ prefsRepo.keepScreenOn }, { prefsRepo.keepScreenOn = it })
    var compassWidgetSize by persisted({ prefsRepo.compassWidgetSize }, { prefsRepo.compassWidgetSize = it })
    var speedSize by persisted({ prefsRepo.speedSize }, { prefsRepo.speedSize = it })
    var navWidgetSize by persisted({ prefsRepo.navWidgetSize }, { prefsRepo.navWidgetSize = it })
    var weatherWidgetSize by persisted({ prefsRepo.weatherWidgetSize }, { prefsRepo.weatherWidgetSize = it })
    var gpsIconOpacity by persisted({ prefsRepo.gpsIconOpacity }, { prefsRepo.gpsIconOpacity = it })
    var mapCenterOffsetPortraitFraction by persisted(
        { prefsRepo.mapCenterOffsetPortraitFraction }, { prefsRepo.mapCenterOffsetPortraitFraction = it })
    var mapCenterOffsetLandscapeFraction by persisted(
        { prefsRepo.mapCenterOffsetLandscapeFraction }, { prefsRepo.mapCenterOffsetLandscapeFraction = it })

    var isNorthUp by mutableStateOf(false)
    /** Follows the driver until a map gesture; the recenter pill resumes it. */
    var trackingCamera by mutableStateOf(true)
    var networkStatus by mutableStateOf(NetworkStatus())
        private set
    private var networkMonitored = false

    /** Follows the default network, read once first too as the first callback may come late. */
    fun startNetworkMonitoring() {
        if (networkMonitored) return
        networkMonitored = true
        val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
        networkStatus = statusOf(cm.getNetworkCapabilities(cm.activeNetwork))
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) { networkStatus = statusOf(caps) }
            override fun onLost(n: Network) { networkStatus = NetworkStatus() }
        }
        cm.registerDefaultNetworkCallback(callback)
        addCloseable { cm.unregisterNetworkCallback(callback) }
    }

    private fun statusOf(caps: NetworkCapabilities?) = caps?.run {
        NetworkStatus(
            when {
                hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkTransport.WIFI
                hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkTransport.CELLULAR
                else -> null
            },
            hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            connected = true,
        )
    } ?: NetworkStatus()

    /** Stored so the next launch opens there. */
    fun onZoomChanged(zoom: Float) { prefsRepo.zoomLevel = zoom }
    fun saveLastKnownPosition(pos: Position) { prefsRepo.lastKnownPosition = pos }

    /** Shown until the current terms version is accepted, or when reopened from Help. */
    var showTerms by mutableStateOf(prefsRepo.termsAcceptedVersion < PrefsDefaults.TERMS_VERSION)
        private set
    fun acceptTerms() { prefsRepo.termsAcceptedVersion = PrefsDefaults.TERMS_VERSION; showTerms = false }
    fun openTerms() { showTerms = true }

    // ── Weather radar and wind ──────────────────────────────────────

    /** OFF, ON (radar shows the newest frame) or PLAYING; stored by name so a restart keeps it. */
    private var weatherMode by mutableStateOf(WeatherMode.OFF)
    val weatherActive get() = weatherMode != WeatherMode.OFF
    val isWeatherPlaying get() = weatherMode == WeatherMode.PLAYING

    /** Radar tile URL templates and their times in seconds, oldest first; empty until loaded. */
    var radarFramePaths by mutableStateOf<List<String>>(emptyList())
        private set
    var radarFrameTimes by mutableStateOf<List<Long>>(emptyList())
        private set
    /** The frame on the map; -1 before any frames are loaded. */
    var currentFrameIndex by mutableIntStateOf(-1)
        private set

    var radarOpacity by persisted({ prefsRepo.radarOpacity }, { prefsRepo.radarOpacity = it })
    var showTimeline by persisted({ prefsRepo.showTimeline }, { prefsRepo.showTimeline = it })
    var showLegend by persisted({ prefsRepo.showLegend }, { prefsRepo.showLegend = it })
    var windEnabled by persisted({ prefsRepo.windEnabled }, { prefsRepo.windEnabled = it })
    // A stored name that no longer matches an enum constant falls back to the default unit.
    var windSpeedUnit by persisted(
        { runCatching { WindSpeedUnit.valueOf(prefsRepo.windSpeedUnit) }.getOrDefault(WindSpeedUnit.KMH) },
        { prefsRepo.windSpeedUnit = it.name },
    )
    var temperatureUnit by persisted(
        { runCatching { TemperatureUnit.valueOf(prefsRepo.temperatureUnit) }.getOrDefault(TemperatureUnit.CELSIUS) },
        { prefsRepo.temperatureUnit = it.name },
    )

    /** Steps through the frames while PLAYING; cancelled by any other mode. */
    private var playbackJob: Job? = null

    private fun applyWeatherMode(mode: WeatherMode) {
        weatherMode = mode
        prefsRepo.weatherMode = mode.name
        playbackJob?.cancel()
        playbackJob = if (mode != WeatherMode.PLAYING) null else viewModelScope.launch {
            while (true) {
                delay(radarFrameStepMs)
                // Read the size each tick: frames may arrive (or be replaced) while playing.
                val count = radarFramePaths.size
                if (count > 0) currentFrameIndex = (currentFrameIndex + 1) % count
            }
        }
    }

    /** OFF → ON loads the frames; ON → PLAYING animates them; PLAYING → ON holds on the newest. */
    fun toggleWeatherPlayPause() {
        when (weatherMode) {
            WeatherMode.OFF -> {
                applyWeatherMode(WeatherMode.ON)
                viewModelScope.launch { loadRadarFrames() }
            }
            WeatherMode.ON -> applyWeatherMode(WeatherMode.PLAYING)
            WeatherMode.PLAYING -> {
                applyWeatherMode(WeatherMode.ON)
                currentFrameIndex = radarFramePaths.lastIndex
            }
        }
    }

    fun turnOffWeather() = applyWeatherMode(WeatherMode.OFF)

    /** Brings back the stored mode at launch, loading frames when the radar was on. */
    fun restoreWeatherMode() {
        val mode = runCatching { WeatherMode.valueOf(prefsRepo.weatherMode) }.getOrDefault(WeatherMode.OFF)
        applyWeatherMode(mode)
        if (mode != WeatherMode.OFF) viewModelScope.launch { loadRadarFrames() }
    }

    /** A failed fetch keeps the frames already shown (none on the first load). */
    private suspend fun loadRadarFrames() {
        val frames = RainViewerRepository.fetchFrames() ?: return
        radarFramePaths = frames.paths
        radarFrameTimes = frames.times
        currentFrameIndex = frames.paths.lastIndex
    }

    /** Temperature and wind for the wind card; null until loaded and after a failed fetch. */
    var openMeteoSnapshot by mutableStateOf<OpenMeteoSnapshot?>(null)
        private set
    /** The driver's position, and the position the snapshot was last requested for. */
    private var localWeatherAnchor: Position? = null
    private var localWeatherFetchedFor: Position? = null

    /** Keeps the driver's position; the reading is fetched again once they have moved far. */
    fun setLocalWeatherAnchor(pos: Position?) {
        localWeatherAnchor = pos
        val last = localWeatherFetchedFor
        if (pos != null && (last == null ||
                distance(last, pos).toDouble(International.Kilometers) > localWeatherRefetchKm)
        ) viewModelScope.launch { refreshLocalData() }
    }

    /** Loads the reading for the driver, else the camera centre, else the last saved position. */
    suspend fun refreshLocalData() {
        val pos = localWeatherAnchor
            ?: pendingCameraInfo?.let { Position(longitude = it.lon, latitude = it.lat) }
            ?: prefsRepo.lastKnownPosition
        localWeatherFetchedFor = pos
        openMeteoSnapshot = openMeteoRepository.fetchCurrent(pos)
    }

    /** Whether the radar legend detail sheet is open (from the legend or the Help page). */
    var showLegendDetail by mutableStateOf(false)
        private set
    fun openLegendDetail() { showLegendDetail = true }
    fun closeLegendDetail() { showLegendDetail = false }

    /** Time each radar frame stays up while playing. */
    private val radarFrameStepMs = 500L
    /** Distance the driver moves before the wind card's reading is fetched again. */
    private val localWeatherRefetchKm = 5.0

    // ── Route and place popup ──────────────────────────────────────

    /** Where the place popup came from; the preview pin shows only for LongPress and Search. */
    enum class TappedPoiOrigin { LongPress, Search, NearbyPlace, Waypoint }

    /** The place whose popup is open, and where it came from; null when no popup shows. */
    var tappedPoi by mutableStateOf<NearbyPoi?>(null)
    var tappedPoiOrigin by mutableStateOf<TappedPoiOrigin?>(null)

    /** The route's stops in order. They live for this run only; nothing stores them. */
    val waypoints = mutableStateListOf<Waypoint>()

    /** The stop the nav arrow points to; set whenever the route has stops. */
    var activeWaypointId by mutableStateOf<Long?>(null)
        private set
    val activeIndex: Int? get() = waypoints.indexOfFirst { it.id == activeWaypointId }.takeIf { it >= 0 }
    val activeWaypoint: Waypoint? get() = activeIndex?.let { waypoints[it] }
    val poiPosition: Position? get() = activeWaypoint?.position

    var showRouteEditor by mutableStateOf(false)
        private set
    var autoAdvanceEnabled by persisted({ prefsRepo.autoAdvanceEnabled }, { prefsRepo.autoAdvanceEnabled = it })
    var autoAdvanceThresholdM by persisted({ prefsRepo.autoAdvanceThresholdM }, { prefsRepo.autoAdvanceThresholdM = it })

    /** The popup place's address: null while the lookup runs, blank when none is known. */
    var tappedPoiAddress by mutableStateOf<String?>(null)
        private set
    private var addressLookup: Job? = null

    /** Looks up the popup place's address; a failed lookup falls back to the place's subtitle. */
    fun lookUpTappedPoiAddress() {
        val poi = tappedPoi ?: return
        addressLookup?.cancel()
        tappedPoiAddress = null
        addressLookup = viewModelScope.launch { tappedPoiAddress = Nominatim.reverse(poi.position) ?: poi.subtitle }
    }

    /** The stop whose marker opened the popup; read only while the origin is Waypoint. */
    private var popupWaypointId: Long? = null
    private var nextWaypointId = 1L

    /** A long press drops a pin: setting the point opens the dropped-pin popup for it. */
    var poiFromLongPress: Position?
        get() = tappedPoi?.position?.takeIf { tappedPoiOrigin == TappedPoiOrigin.LongPress }
        set(value) {
            dismissTappedPoi()
            if (value == null) return
            tappedPoi = NearbyPoi(name = "", subtitle = "", position = value, categoryQuery = "")
            tappedPoiOrigin = TappedPoiOrigin.LongPress
        }

    fun dismissTappedPoi() {
        tappedPoi = null
        tappedPoiOrigin = null
        popupWaypointId = null
    }

    /** Opens the popup for a stop tapped on the map. */
    fun showWaypointPopup(id: Long) {
        val wp = waypoints.firstOrNull { it.id == id } ?: return
        tappedPoi = NearbyPoi(name = wp.name.orEmpty(), subtitle = "", position = wp.position, categoryQuery = "")
        tappedPoiOrigin = TappedPoiOrigin.Waypoint
        popupWaypointId = id
    }

    /** The stop the popup shows, when it was opened from a marker. */
    val popupWaypoint: Waypoint?
        get() = if (tappedPoiOrigin != TappedPoiOrigin.Waypoint) null
                else waypoints.firstOrNull { it.id == popupWaypointId }

    fun setActiveWaypoint(id: Long) {
        if (waypoints.any { it.id == id }) activeWaypointId = id
    }

    /** Steps the active stop; both stop at the ends of the route. */
    fun advanceActiveWaypoint() = stepActiveWaypoint(1)
    fun regressActiveWaypoint() = stepActiveWaypoint(-1)
    private fun stepActiveWaypoint(delta: Int) {
        val i = activeIndex ?: return
        waypoints.getOrNull(i + delta)?.let { activeWaypointId = it.id }
    }

    /** On arrival within the threshold the next stop becomes the target. */
    fun maybeAutoAdvance(pos: Position) {
        val target = activeWaypoint ?: return
        if (autoAdvanceEnabled &&
            distance(pos, target.position).inMeters <= autoAdvanceThresholdM
        ) advanceActiveWaypoint()
    }

    /** Removing the active stop hands the target to the stop after it, else the one before. */
    fun removeWaypoint(id: Long) {
        val i = waypoints.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return
        waypoints.removeAt(i)
        if (id == activeWaypointId) activeWaypointId = (waypoints.getOrNull(i) ?: waypoints.lastOrNull())?.id
    }

    fun moveWaypoint(from: Int, to: Int) {
        if (from !in waypoints.indices || to !in waypoints.indices) return
        waypoints.add(to, waypoints.removeAt(from))
    }

    fun clearRoute() {
        waypoints.clear()
        activeWaypointId = null
    }

    fun openRouteEditor() {
        dismissTappedPoi()
        showRouteEditor = true
    }

    fun closeRouteEditor() {
        showRouteEditor = false
    }

    /** What the popup can do with its place and the route, with the button's label. */
    enum class RouteAction(val label: Int) {
        NavigateHere(R.string.action_navigate_here),
        AddToStart(R.string.action_add_to_start),
        AddToEnd(R.string.action_add_to_end),
        AddAfterActive(R.string.action_add_after),
        InsertBeforeActive(R.string.action_insert_before),
        InsertBeforeFinal(R.string.action_insert_before_final),
        ReplaceActive(R.string.action_replace_waypoint),
        ReplaceLast(R.string.action_replace_last),
        RemoveWaypoint(R.string.action_remove_waypoint),
        ClearTarget(R.string.action_clear_target),
    }

    /**
     * The actions the route's state allows. An action that would do the same as another one
     * shown (e.g. "add after" when the active stop is the last) is left out.
     */
    fun popupRouteActions(): List<RouteAction> {
        val n = waypoints.size
        val a = activeIndex
        val stop = popupWaypoint
        val place = tappedPoiOrigin != TappedPoiOrigin.Waypoint
        return RouteAction.entries.filter { action ->
            when (action) {
                RouteAction.NavigateHere -> place || stop != null && stop.id != activeWaypointId
                RouteAction.AddToStart, RouteAction.AddToEnd -> place && n > 0
                RouteAction.AddAfterActive -> place && a != null && a < n - 1
                RouteAction.InsertBeforeActive -> place && a != null && a > 0
                RouteAction.ReplaceActive -> place && a != null
                RouteAction.InsertBeforeFinal, RouteAction.ReplaceLast -> place && n > 1 && a != n - 1
                RouteAction.RemoveWaypoint -> stop != null
                RouteAction.ClearTarget -> n > 0
            }
        }
    }

    /** Runs a popup action on the popup's place, then closes the popup. */
    fun runRouteAction(action: RouteAction) {
        val n = waypoints.size
        val a = activeIndex ?: 0
        when (action) {
            RouteAction.NavigateHere -> popupWaypoint?.let { setActiveWaypoint(it.id) } ?: run {
                clearRoute()
                insertPopupStop(0)
            }
            RouteAction.AddToStart -> insertPopupStop(0)
            RouteAction.AddToEnd -> insertPopupStop(n)
            RouteAction.AddAfterActive -> insertPopupStop(a + 1)
            // The new stop comes before the target, so it is the next place to reach.
            RouteAction.InsertBeforeActive -> insertPopupStop(a, makeActive = true)
            RouteAction.InsertBeforeFinal -> insertPopupStop(n - 1)
            RouteAction.ReplaceActive -> replaceWithPopupStop(a)
            RouteAction.ReplaceLast -> replaceWithPopupStop(n - 1)
            RouteAction.RemoveWaypoint -> popupWaypoint?.let { removeWaypoint(it.id) }
            RouteAction.ClearTarget -> clearRoute()
        }
        dismissTappedPoi()
    }

    /** A new stop at the popup's place; a dropped pin stays unnamed. */
    private fun newPopupStop(): Waypoint? {
        val poi = tappedPoi ?: return null
        val name = poi.name.takeIf { tappedPoiOrigin != TappedPoiOrigin.LongPress && it.isNotBlank() }
        return Waypoint(id = nextWaypointId++, name = name, position = poi.position)
    }

    private fun insertPopupStop(index: Int, makeActive: Boolean = false) {
        val wp = newPopupStop() ?: return
        waypoints.add(index.coerceIn(0, waypoints.size), wp)
        if (makeActive || activeWaypointId == null) activeWaypointId = wp.id
    }

    /** The new stop takes the old one's place, and its role as target when it had it. */
    private fun replaceWithPopupStop(index: Int) {
        val old = waypoints.getOrNull(index) ?: return
        val wp = newPopupStop() ?: return
        waypoints[index] = wp
        if (old.id == activeWaypointId) activeWaypointId = wp.id
    }

    // ── Nearby places and search ──────────────────────────────────────

    var enabledPoiCategories by persisted({ prefsRepo.enabledPoiCategories }, { prefsRepo.enabledPoiCategories = it })
    var autostartPoiLoadingOnLaunch by persisted(
        { prefsRepo.autostartPoiLoadingOnLaunch }, { prefsRepo.autostartPoiLoadingOnLaunch = it })
    var poiIconOpacity by persisted({ prefsRepo.poiIconOpacity }, { prefsRepo.poiIconOpacity = it })
    var showPoiCategoryPicker by mutableStateOf(false)
    fun openPoiCategoryPicker() { showPoiCategoryPicker = true }
    var showPoiSearch by mutableStateOf(false)
    fun openPoiSearch() { showPoiSearch = true }
    fun togglePoiCategory(query: String) { enabledPoiCategories = enabledPoiCategories.let { if (query in it) it - query else it + query } }

    /** A grid cell waiting for its places. */
    class PendingCell(val cell: PoiGridCell)

    private var poisByCell by mutableStateOf(mapOf<String, Map<String, List<NearbyPoi>>>())
    // Bumped when loaded places change, so the map layers rebuild their features.
    var poiCategoriesVersion by mutableIntStateOf(0)
    val nearbyPois get() = poisByCell.values.flatMap { m -> enabledPoiCategories.flatMap { m[it].orEmpty() } }.distinct()

    // Touched on the main thread only, so no locking.
    private var pendingCells = PriorityQueue(PendingCellDistanceComparator(Position(0.0, 0.0)))
    private var poiWorker: Job? = null
    private var poiAutostartTried = false
    private var poiMapVisibleBounds: BoundingBox? = null

    var cellsRemaining by mutableIntStateOf(0)
    var poiLoadBounds by mutableStateOf<BoundingBox?>(null)
    val isLoadingPois get() = poiLoadBounds != null
    private var failedCells by mutableStateOf(mapOf<String, PoiGridCell>())
    val failedCellBounds get() = failedCells.values.map { it.bounds }
    val hasFailedCells get() = failedCells.isNotEmpty()

    fun updatePoiMapVisibleBounds(bounds: BoundingBox?) { poiMapVisibleBounds = bounds }

    fun onCameraSettled(lat: Double, lon: Double, zoom: Double, bearing: Double) {
        pendingCameraInfo = CameraInfo(lat, lon, zoom, bearing)
        pendingCells = queueAround(Position(lon, lat), pendingCells)
    }

    fun tryAutostartPoiPipelineIfNeeded() {
        if (poiAutostartTried) return
        poiAutostartTried = true
        if (autostartPoiLoadingOnLaunch) loadVisibleArea()
    }

    /** Queues the grid cells over the padded view, nearest first. */
    fun loadVisibleArea() {
        val cam = pendingCameraInfo ?: return
        // The centre sits this fraction up from the bottom, so the area reaches further ahead.
        val bottom = (if (screenWidthDp > screenHeightDp) mapCenterOffsetLandscapeFraction else mapCenterOffsetPortraitFraction).toDouble()
        enqueueCells((poiMapVisibleBounds?.let { PoiViewportChunks.gridCellsForManualLoad(it, Position(cam.lon, cam.lat), bottom, cam.bearing) }
            ?: PoiViewportChunks.gridCellsForManualLoad(cam.lat, cam.lon, cam.zoom,
                screenWidthDp.toDouble(), screenHeightDp.toDouble(), bottom, cam.bearing)).second)
    }

    fun retryFailedCells() {
        val cells = failedCells.values
        failedCells = emptyMap()
        enqueueCells(cells)
    }

    fun clearPlaces() {
        poiWorker?.cancel()
        pendingCells.clear()
        poisByCell = emptyMap()
        failedCells = emptyMap()
        poiCategoriesVersion++
        refreshPoiProgress()
    }

    private fun enqueueCells(cells: Collection<PoiGridCell>) {
        val wanted = enabledPoiCategories.ifEmpty { return }
        val cam = pendingCameraInfo ?: return
        val queued = pendingCells.map { it.cell.id }
        val fresh = cells.filter { it.id !in queued && !poisByCell[it.id].orEmpty().keys.containsAll(wanted) }
        pendingCells = queueAround(Position(cam.lon, cam.lat), pendingCells + fresh.map(::PendingCell))
        refreshPoiProgress()
        if (poiWorker?.isActive != true) poiWorker = viewModelScope.launch { cellWorkerLoopCoroutine() }
    }

    private fun queueAround(center: Position, cells: Collection<PendingCell>) = PriorityQueue(PendingCellDistanceComparator(center)).apply { addAll(cells) }

    /** Fetches one cell at a time, each enabled category bounded to the cell. */
    internal suspend fun singleWorkerLoop() {
        while (true) {
            // Stays queued while loading: counted as remaining, never queued twice.
            val pc = pendingCells.peek() ?: break
            val loaded = poisByCell[pc.cell.id].orEmpty().toMutableMap()
            val failed = try {
                for (q in enabledPoiCategories - loaded.keys) loaded[q] = Nominatim.search(q, pc.cell.bounds, limit = 40)
                    .map { NearbyPoi(it.name, it.subtitle, it.position, q) }
                false
            } catch (e: CancellationException) { throw e } catch (e: Exception) { true }
            // Loaded categories stay, so a retry fetches only the missing ones.
            poisByCell = poisByCell + (pc.cell.id to loaded)
            failedCells = if (failed) failedCells + (pc.cell.id to pc.cell) else failedCells - pc.cell.id
            poiCategoriesVersion++
            pendingCells.remove(pc)
            refreshPoiProgress()
        }
    }

    private fun refreshPoiProgress() {
        val b = pendingCells.map { it.cell.bounds }
        cellsRemaining = b.size
        poiLoadBounds = if (b.isEmpty()) null else BoundingBox(
            Position(b.minOf { it.southwest.longitude }, b.minOf { it.southwest.latitude }),
            Position(b.maxOf { it.northeast.longitude }, b.maxOf { it.northeast.latitude }))
    }

    // ── Place search ──
    var poiSearchQuery by mutableStateOf("")
    var poiSearchWithinVisible by mutableStateOf(false)
    /** Null while a search runs. */
    var poiSearchResults by mutableStateOf<List<SearchResult>?>(emptyList())
    val isPoiSearching get() = poiSearchResults == null
    private var poiSearchJob: Job? = null

    /** Searches the query (within the view if asked), nearest the driver first. */
    fun submitPoiSearch() {
        poiSearchJob?.cancel()
        poiSearchResults = emptyList()
        val query = poiSearchQuery.trim().ifEmpty { return }
        poiSearchResults = null
        val box = poiMapVisibleBounds.takeIf { poiSearchWithinVisible }
        val from = userPositionForSearch
        poiSearchJob = viewModelScope.launch {
            val found = try { Nominatim.search(query, box, limit = 10) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
            poiSearchResults = if (from == null) found else found.map { it.copy(distance = distance(from, it.position)) }
                .sortedBy { it.distance }
        }
    }

    fun pickSearchResult(result: SearchResult) {
        tappedPoi = NearbyPoi(result.name, result.subtitle, result.position, categoryQuery = "")
        tappedPoiOrigin = TappedPoiOrigin.Search
        showPoiSearch = false
    }

    // ── Custom themes ──────────────────────────────────────

    /** Bumped on every change to a custom theme file, so the map reloads a style at the same URI. */
    var customThemeVersion by mutableIntStateOf(0)
    /** Why the last import failed; non-null shows the invalid-file dialog. */
    var customThemeImportError by mutableStateOf<String?>(null)
    /** Card colours (backgrounds) of the stored custom themes; null while none. */
    var customLightSwatch by mutableStateOf<Long?>(null)
    var customDarkSwatch by mutableStateOf<Long?>(null)
    var showThemeSelector by mutableStateOf(false)
    var customLightAutoEnabled by persisted({ prefsRepo.customLightAutoEnabled }, { prefsRepo.customLightAutoEnabled = it })
    var customDarkAutoEnabled by persisted({ prefsRepo.customDarkAutoEnabled }, { prefsRepo.customDarkAutoEnabled = it })

    fun hasCustomTheme(style: MapStyle) = (if (style == MapStyle.CUSTOM_LIGHT) customLightSwatch else customDarkSwatch) != null

    /** Re-reads the custom themes; one without a plain background colour shows grey. */
    fun refreshCustomThemeState() {
        fun swatch(style: MapStyle) = customThemeRepo.readThemeJson(style)?.let {
            customThemeRepo.colorsOf(it)[ColorCategory.BACKGROUND]?.let(::parseHexColor) ?: 0xFF808080
        }
        customLightSwatch = swatch(MapStyle.CUSTOM_LIGHT)
        customDarkSwatch = swatch(MapStyle.CUSTOM_DARK)
    }

    /** Stores [json] as [style]'s theme, or deletes it for null, and reloads the map. */
    fun storeCustomTheme(style: MapStyle, json: String?) {
        if (json == null) customThemeRepo.deleteTheme(style) else customThemeRepo.writeThemeJson(style, json)
        refreshCustomThemeState()
        customThemeVersion++
    }

    /** Stores a picked file as [target]; a bad file sets [customThemeImportError]. */
    fun importCustomTheme(uri: Uri, target: MapStyle, onStyleChange: (MapStyle) -> Unit) = viewModelScope.launch {
        runCatching { withContext(Dispatchers.IO) { customThemeRepo.importTheme(target, uri) } }
            .onSuccess { onCustomThemeStored(onStyleChange, target) }
            .onFailure { if (it is InvalidStyleJsonException) showCustomThemeImportError(it) else showGenericCustomThemeImportError() }
    }

    fun createCustomThemeFrom(base: MapStyle, target: MapStyle, onStyleChange: (MapStyle) -> Unit) = viewModelScope.launch(Dispatchers.IO) {
        if (base == MapStyle.LIBERTY) return@launch initCustomThemeFromUrlCoroutine(endpointUrl(base.styleUri), target, onStyleChange)
        customThemeRepo.writeThemeJson(target, customThemeRepo.assetJson(base))
        withContext(Dispatchers.Main) { onCustomThemeStored(onStyleChange, target) }
    }


    // ── Drawer, tour and changelog ──────────────────────────────────────

    // ── Actions drawer ──
    /** Whether the actions drawer is open; the menu button opens it, back or close shuts it. */
    var showActionsDrawer by mutableStateOf(false)
        private set
    fun openActionsDrawer() { showActionsDrawer = true }
    fun closeActionsDrawer() { showActionsDrawer = false }

    // ── Guided tour ──
    /** The tour on screen and its step; null when no tour shows. */
    var tutorialActiveGroup by mutableStateOf<TutorialGroup?>(null)
        private set
    var tutorialStepIndex by mutableIntStateOf(0)
        private set

    /** Starts [group] unless it was finished or skipped before, or another tour is showing. */
    fun startTutorialIfNotCompleted(group: TutorialGroup) {
        if (tutorialActiveGroup == null && group.name !in prefsRepo.completedTutorials) startTutorial(group)
    }

    /** Starts [group] from its first step, done before or not (replay from Help). */
    fun startTutorial(group: TutorialGroup) {
        tutorialActiveGroup = group
        tutorialStepIndex = 0
    }

    /** Goes to the next step; past the last one the tour is complete. */
    fun tutorialNext() {
        val group = tutorialActiveGroup ?: return
        if (tutorialStepIndex < stepsFor(group).lastIndex) tutorialStepIndex++ else skipTutorial()
    }

    fun tutorialBack() {
        if (tutorialStepIndex > 0) tutorialStepIndex--
    }

    /** Ends the tour and stores it as completed, so it does not start again by itself. */
    fun skipTutorial() {
        val group = tutorialActiveGroup ?: return
        prefsRepo.completedTutorials = prefsRepo.completedTutorials + group.name
        tutorialActiveGroup = null
        tutorialStepIndex = 0
    }

    // ── Changelog ──
    /** Releases for "What's new"; non-empty shows the sheet, which empties it on dismiss. */
    var whatsNewReleases by mutableStateOf<List<ChangelogRelease>>(emptyList())
    /** Every release marked for the app, in the file's order, for the full changelog. */
    var changelogReleases by mutableStateOf<List<ChangelogRelease>>(emptyList())
        private set
    var showFullChangelog by mutableStateOf(false)
    fun openFullChangelog() { showFullChangelog = true }

    /**
     * Reads the bundled changelog and, after an update, picks the releases newer than the last
     * version seen. A fresh install has nothing new to tell, so it only records the version.
     */
    fun evaluateWhatsNewChangelog() {
        val bundle = appContext.assets.open("changelog.json").bufferedReader().use {
            Json { ignoreUnknownKeys = true }.decodeFromString(ChangelogBundle.serializer(), it.readText())
        }
        changelogReleases = bundle.releases.filter { it.showInApp }
        val lastSeen = prefsRepo.lastSeenVersionCode
        val current = BuildConfig.VERSION_CODE
        if (current <= lastSeen) return
        if (lastSeen > 0) whatsNewReleases = changelogReleases.filter { it.versionCode in (lastSeen + 1)..current }
        prefsRepo.lastSeenVersionCode = current
    }
}
