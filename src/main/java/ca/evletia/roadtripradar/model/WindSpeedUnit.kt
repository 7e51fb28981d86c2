package ca.evletia.roadtripradar.model

/**
 * Preferred wind/weather speed display unit.
 */
enum class WindSpeedUnit { KMH, MPH, KNOTS }
