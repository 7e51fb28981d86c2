package ca.evletia.roadtripradar.model

/**
 * Weather overlay mode.
 */
enum class WeatherMode { OFF, ON, PLAYING }
