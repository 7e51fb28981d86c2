package ca.evletia.roadtripradar.model

/**
 * Preferred temperature display unit.
 */
enum class TemperatureUnit { CELSIUS, FAHRENHEIT, KELVIN }
