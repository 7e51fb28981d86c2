package ca.evletia.roadtripradar.data

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.core.content.edit
import ca.evletia.roadtripradar.model.MapStyle
import ca.evletia.roadtripradar.model.PrefsDefaults
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.maplibre.spatialk.geojson.Position

/**
 * Keeps the app's settings in SharedPreferences. Each property reads its stored value, or the
 * matching [PrefsDefaults] entry when nothing is stored, and writes straight through.
 */
class PreferencesRepository(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** One stored value under [key], read with [get] and written with [put]. */
    private inner class Pref<T>(
        private val key: String,
        private val default: T,
        private val get: SharedPreferences.(String, T) -> T,
        private val put: SharedPreferences.Editor.(String, T) -> Any,
    ) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = prefs.get(key, default)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = prefs.edit { put(key, value) }
    }

    private fun pref(key: String, default: Boolean) =
        Pref(key, default, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)
    private fun pref(key: String, default: Float) =
        Pref(key, default, SharedPreferences::getFloat, SharedPreferences.Editor::putFloat)
    private fun pref(key: String, default: Int) =
        Pref(key, default, SharedPreferences::getInt, SharedPreferences.Editor::putInt)
    private fun pref(key: String, default: String) =
        Pref(key, default, { k, d -> getString(k, d) ?: d }, SharedPreferences.Editor::putString)
    private fun pref(key: String, default: Set<String>) =
        Pref(key, default, { k, d -> getStringSet(k, d) ?: d }, SharedPreferences.Editor::putStringSet)

    /**
     * The stored style by name. A name no longer in [MapStyle] throws IllegalArgumentException,
     * which the caller turns into the default style.
     */
    var mapStyle: MapStyle
        get() = prefs.getString("map_style", null)?.let { MapStyle.valueOf(it) } ?: defaultMapStyleFor(appContext)
        set(v) = prefs.edit { putString("map_style", v.name) }

    var customLightAutoEnabled by pref("custom_light_auto_enabled", PrefsDefaults.CUSTOM_LIGHT_AUTO_ENABLED)
    var customDarkAutoEnabled by pref("custom_dark_auto_enabled", PrefsDefaults.CUSTOM_DARK_AUTO_ENABLED)

    var radarOpacity by pref("radar_opacity", PrefsDefaults.RADAR_OPACITY)
    var weatherMode by pref("weather_mode", PrefsDefaults.WEATHER_MODE)
    var poiIconOpacity by pref("poi_icon_opacity", PrefsDefaults.POI_ICON_OPACITY)
    var gpsIconOpacity by pref("gps_icon_opacity", PrefsDefaults.GPS_ICON_OPACITY)
    var showTimeline by pref("show_timeline", PrefsDefaults.SHOW_TIMELINE)
    var showLegend by pref("show_legend", PrefsDefaults.SHOW_LEGEND)
    var windEnabled by pref("wind_enabled", PrefsDefaults.WIND_ENABLED)
    var windSpeedUnit by pref("wind_speed_unit", PrefsDefaults.WIND_SPEED_UNIT)
    var temperatureUnit by pref("temperature_unit", PrefsDefaults.TEMPERATURE_UNIT)

    var useMetric by pref("use_metric", PrefsDefaults.USE_METRIC)
    var keepScreenOn by pref("keep_screen_on", PrefsDefaults.KEEP_SCREEN_ON)
    var useGps by pref("use_gps", PrefsDefaults.USE_GPS)

    var autoAdvanceEnabled by pref("auto_advance_enabled", PrefsDefaults.AUTO_ADVANCE_ENABLED)
    var autoAdvanceThresholdM by pref("auto_advance_threshold_m", PrefsDefaults.AUTO_ADVANCE_THRESHOLD_M)

    var mapCenterOffsetLandscapeFraction by pref("map_center_offset_landscape", PrefsDefaults.MAP_CENTER_OFFSET_LANDSCAPE_FRACTION)
    var mapCenterOffsetPortraitFraction by pref("map_center_offset_portrait", PrefsDefaults.MAP_CENTER_OFFSET_PORTRAIT_FRACTION)

    var autostartPoiLoadingOnLaunch by pref("autostart_poi_loading", PrefsDefaults.AUTOSTART_POI_LOADING_ON_LAUNCH)
    /** Queries of the enabled place categories; none are enabled at first. */
    var enabledPoiCategories by pref("enabled_poi_categories", emptySet())

    var navWidgetSize by pref("nav_widget_size", PrefsDefaults.NAV_WIDGET_SIZE)
    var speedSize by pref("speed_size", PrefsDefaults.SPEED_SIZE)
    var compassWidgetSize by pref("compass_widget_size", PrefsDefaults.COMPASS_WIDGET_SIZE)
    var weatherWidgetSize by pref("weather_widget_size", PrefsDefaults.WEATHER_WIDGET_SIZE)

    var lastKnownPosition: Position
        get() = Position(
            longitude = prefs.getFloat("last_known_lon", PrefsDefaults.LAST_KNOWN_LON.toFloat()).toDouble(),
            latitude = prefs.getFloat("last_known_lat", PrefsDefaults.LAST_KNOWN_LAT.toFloat()).toDouble(),
        )
        set(v) = prefs.edit {
            putFloat("last_known_lat", v.latitude.toFloat())
            putFloat("last_known_lon", v.longitude.toFloat())
        }
    var zoomLevel by pref("zoom_level", PrefsDefaults.ZOOM_LEVEL)

    /** The terms version the user accepted; 0 until they accept any. */
    var termsAcceptedVersion by pref("terms_accepted_version", 0)
    /** The version code whose changelog the user last saw; 0 on a fresh install. */
    var lastSeenVersionCode by pref("last_seen_version_code", 0)
    /** Names of the tutorial groups the user finished or skipped. */
    var completedTutorials by pref("completed_tutorials", emptySet())

    /**
     * Puts every setting back to its default. Position, zoom, style, terms, changelog and tutorial
     * progress are not settings and stay.
     */
    fun resetSettings() {
        val keep = setOf("last_known_lat", "last_known_lon", "zoom_level", "terms_accepted_version",
            "last_seen_version_code", "completed_tutorials", "map_style")
        prefs.edit { prefs.all.keys.filterNot { it in keep }.forEach { remove(it) } }
    }

    companion object {
        private const val PREFS_NAME = "road_trip_radar_prefs"

        /** The first style matches the system: Dark in night mode, else Liberty. */
        fun defaultMapStyleFor(context: Context): MapStyle =
            if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES) MapStyle.DARK else MapStyle.LIBERTY
    }
}
