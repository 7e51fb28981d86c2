package ca.evletia.roadtripradar.data

import android.content.Context
import android.content.res.Configuration
import androidx.core.content.edit
import ca.evletia.roadtripradar.model.MapStyle
import ca.evletia.roadtripradar.model.PrefsDefaults
import org.maplibre.spatialk.geojson.Position

/**
 * Keeps the app's settings in SharedPreferences. Each property reads its stored value, or the
 * matching [PrefsDefaults] entry when nothing is stored, and writes straight through.
 */
class PreferencesRepository(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun bool(key: String, default: Boolean) = prefs.getBoolean(key, default)
    private fun float(key: String, default: Float) = prefs.getFloat(key, default)
    private fun int(key: String, default: Int) = prefs.getInt(key, default)
    private fun string(key: String, default: String) = prefs.getString(key, default) ?: default

    /**
     * The stored style by name. A name no longer in [MapStyle] throws IllegalArgumentException,
     * which the caller turns into the default style.
     */
    var mapStyle: MapStyle
        get() = prefs.getString("map_style", null)?.let { MapStyle.valueOf(it) } ?: defaultMapStyleFor(appContext)
        set(v) = prefs.edit { putString("map_style", v.name) }

    var customLightAutoEnabled: Boolean
        get() = bool("custom_light_auto_enabled", PrefsDefaults.CUSTOM_LIGHT_AUTO_ENABLED)
        set(v) = prefs.edit { putBoolean("custom_light_auto_enabled", v) }
    var customDarkAutoEnabled: Boolean
        get() = bool("custom_dark_auto_enabled", PrefsDefaults.CUSTOM_DARK_AUTO_ENABLED)
        set(v) = prefs.edit { putBoolean("custom_dark_auto_enabled", v) }

    var radarOpacity: Float
        get() = float("radar_opacity", PrefsDefaults.RADAR_OPACITY)
        set(v) = prefs.edit { putFloat("radar_opacity", v) }
    var weatherMode: String
        get() = string("weather_mode", PrefsDefaults.WEATHER_MODE)
        set(v) = prefs.edit { putString("weather_mode", v) }
    var poiIconOpacity: Float
        get() = float("poi_icon_opacity", PrefsDefaults.POI_ICON_OPACITY)
        set(v) = prefs.edit { putFloat("poi_icon_opacity", v) }
    var gpsIconOpacity: Float
        get() = float("gps_icon_opacity", PrefsDefaults.GPS_ICON_OPACITY)
        set(v) = prefs.edit { putFloat("gps_icon_opacity", v) }
    var showTimeline: Boolean
        get() = bool("show_timeline", PrefsDefaults.SHOW_TIMELINE)
        set(v) = prefs.edit { putBoolean("show_timeline", v) }
    var showLegend: Boolean
        get() = bool("show_legend", PrefsDefaults.SHOW_LEGEND)
        set(v) = prefs.edit { putBoolean("show_legend", v) }
    var windEnabled: Boolean
        get() = bool("wind_enabled", PrefsDefaults.WIND_ENABLED)
        set(v) = prefs.edit { putBoolean("wind_enabled", v) }
    var windSpeedUnit: String
        get() = string("wind_speed_unit", PrefsDefaults.WIND_SPEED_UNIT)
        set(v) = prefs.edit { putString("wind_speed_unit", v) }
    var temperatureUnit: String
        get() = string("temperature_unit", PrefsDefaults.TEMPERATURE_UNIT)
        set(v) = prefs.edit { putString("temperature_unit", v) }

    var useMetric: Boolean
        get() = bool("use_metric", PrefsDefaults.USE_METRIC)
        set(v) = prefs.edit { putBoolean("use_metric", v) }
    var keepScreenOn: Boolean
        get() = bool("keep_screen_on", PrefsDefaults.KEEP_SCREEN_ON)
        set(v) = prefs.edit { putBoolean("keep_screen_on", v) }
    var useGps: Boolean
        get() = bool("use_gps", PrefsDefaults.USE_GPS)
        set(v) = prefs.edit { putBoolean("use_gps", v) }

    var autoAdvanceEnabled: Boolean
        get() = bool("auto_advance_enabled", PrefsDefaults.AUTO_ADVANCE_ENABLED)
        set(v) = prefs.edit { putBoolean("auto_advance_enabled", v) }
    var autoAdvanceThresholdM: Int
        get() = int("auto_advance_threshold_m", PrefsDefaults.AUTO_ADVANCE_THRESHOLD_M)
        set(v) = prefs.edit { putInt("auto_advance_threshold_m", v) }

    var mapCenterOffsetLandscapeFraction: Float
        get() = float("map_center_offset_landscape", PrefsDefaults.MAP_CENTER_OFFSET_LANDSCAPE_FRACTION)
        set(v) = prefs.edit { putFloat("map_center_offset_landscape", v) }
    var mapCenterOffsetPortraitFraction: Float
        get() = float("map_center_offset_portrait", PrefsDefaults.MAP_CENTER_OFFSET_PORTRAIT_FRACTION)
        set(v) = prefs.edit { putFloat("map_center_offset_portrait", v) }

    var autostartPoiLoadingOnLaunch: Boolean
        get() = bool("autostart_poi_loading", PrefsDefaults.AUTOSTART_POI_LOADING_ON_LAUNCH)
        set(v) = prefs.edit { putBoolean("autostart_poi_loading", v) }
    /** Queries of the enabled place categories; none are enabled at first. */
    var enabledPoiCategories: Set<String>
        get() = prefs.getStringSet("enabled_poi_categories", null) ?: emptySet()
        set(v) = prefs.edit { putStringSet("enabled_poi_categories", v) }

    var navWidgetSize: Float
        get() = float("nav_widget_size", PrefsDefaults.NAV_WIDGET_SIZE)
        set(v) = prefs.edit { putFloat("nav_widget_size", v) }
    var speedSize: Float
        get() = float("speed_size", PrefsDefaults.SPEED_SIZE)
        set(v) = prefs.edit { putFloat("speed_size", v) }
    var compassWidgetSize: Float
        get() = float("compass_widget_size", PrefsDefaults.COMPASS_WIDGET_SIZE)
        set(v) = prefs.edit { putFloat("compass_widget_size", v) }
    var weatherWidgetSize: Float
        get() = float("weather_widget_size", PrefsDefaults.WEATHER_WIDGET_SIZE)
        set(v) = prefs.edit { putFloat("weather_widget_size", v) }

    var lastKnownPosition: Position
        get() = Position(
            longitude = prefs.getFloat("last_known_lon", PrefsDefaults.LAST_KNOWN_LON.toFloat()).toDouble(),
            latitude = prefs.getFloat("last_known_lat", PrefsDefaults.LAST_KNOWN_LAT.toFloat()).toDouble(),
        )
        set(v) = prefs.edit {
            putFloat("last_known_lat", v.latitude.toFloat())
            putFloat("last_known_lon", v.longitude.toFloat())
        }
    var zoomLevel: Float
        get() = float("zoom_level", PrefsDefaults.ZOOM_LEVEL)
        set(v) = prefs.edit { putFloat("zoom_level", v) }

    /** The terms version the user accepted; 0 until they accept any. */
    var termsAcceptedVersion: Int
        get() = int("terms_accepted_version", 0)
        set(v) = prefs.edit { putInt("terms_accepted_version", v) }
    /** The version code whose changelog the user last saw; 0 on a fresh install. */
    var lastSeenVersionCode: Int
        get() = int("last_seen_version_code", 0)
        set(v) = prefs.edit { putInt("last_seen_version_code", v) }
    /** Names of the tutorial groups the user finished or skipped. */
    var completedTutorials: Set<String>
        get() = prefs.getStringSet("completed_tutorials", null) ?: emptySet()
        set(v) = prefs.edit { putStringSet("completed_tutorials", v) }

    /**
     * Puts every setting back to its default. Position, zoom, terms, changelog and tutorial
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
