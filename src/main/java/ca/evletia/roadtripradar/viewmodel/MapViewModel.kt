package ca.evletia.roadtripradar.viewmodel

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ca.evletia.roadtripradar.data.CustomThemeRepository
import ca.evletia.roadtripradar.data.OpenMeteoRepository
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.model.NearbyPoi
import ca.evletia.roadtripradar.ui.awaitPendingCameraInfo
import ca.evletia.roadtripradar.ui.evaluateWhatsNew
import kotlinx.coroutines.launch
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.maplibre.spatialk.geojson.Position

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

    // ══ SECTION: CORE (owner: lead) ══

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

    // ══ SECTION: LOCATION (owner: location helper) ══

    // ══ SECTION: WEATHER (owner: weather helper) ══

    // ══ SECTION: ROUTE (owner: route helper) ══

    /** Where the place popup came from; the preview pin shows only for LongPress and Search. */
    enum class TappedPoiOrigin { LongPress, Search, NearbyPlace, Waypoint }

    /** The place whose popup is open, and where it came from; null when no popup shows. */
    var tappedPoi by mutableStateOf<NearbyPoi?>(null)
    var tappedPoiOrigin by mutableStateOf<TappedPoiOrigin?>(null)

    // ══ SECTION: POI (owner: poi helper) ══

    // ══ SECTION: THEMES (owner: themes helper) ══

    // ══ SECTION: DRAWER (owner: drawer helper) ══
}
