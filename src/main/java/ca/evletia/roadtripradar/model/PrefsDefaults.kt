/*
 * Holds the fallback value for each setting, grouped by area, as compile-time constants where
 * possible. Unit defaults are stored as enum names, and WEATHER_MODE is the string matching
 * WeatherMode.ON, so defaults share the text form that name gives.
 */
package ca.evletia.roadtripradar.model

/**
 * Preference defaults.
 */
object PrefsDefaults {
    // Appearance
    const val CUSTOM_LIGHT_AUTO_ENABLED = false
    const val CUSTOM_DARK_AUTO_ENABLED  = false

    // Map layers
    const val RADAR_OPACITY  = 0.6f
    const val WEATHER_MODE   = "ON"
    const val POI_ICON_OPACITY = 0.66f
    const val GPS_ICON_OPACITY = 0.5f
    const val SHOW_TIMELINE  = true
    const val SHOW_LEGEND    = true
    const val WIND_ENABLED   = true
    /**
     * Plain val rather than const, because an enum's name is not a compile-time constant.
     */
    val WIND_SPEED_UNIT      = WindSpeedUnit.KMH.name
    val TEMPERATURE_UNIT     = TemperatureUnit.CELSIUS.name

    // System
    const val USE_METRIC   = true
    const val KEEP_SCREEN_ON = true
    const val USE_GPS      = true

    // Auto-advance
    const val AUTO_ADVANCE_ENABLED    = true
    const val AUTO_ADVANCE_THRESHOLD_M = 100

    const val MAP_CENTER_OFFSET_FRACTION = 0.3f
    const val MAP_CENTER_OFFSET_LANDSCAPE_FRACTION = 0.3f
    const val MAP_CENTER_OFFSET_PORTRAIT_FRACTION = 0.3f

    const val AUTOSTART_POI_LOADING_ON_LAUNCH   = true

    // Widgets
    const val NAV_WIDGET_SIZE     = 60f
    const val SPEED_SIZE          = 64f
    const val COMPASS_WIDGET_SIZE = 72f
    const val WEATHER_WIDGET_SIZE = 60f

    // Last known position
    const val LAST_KNOWN_LAT = 45.4215
    const val LAST_KNOWN_LON = -75.6972
    const val ZOOM_LEVEL     = 9.0f

    // Terms of use
    const val TERMS_VERSION = 1

    const val PREFS_VERSION = 11
}
