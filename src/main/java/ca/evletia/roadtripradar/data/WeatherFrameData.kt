/*
 * Bundles a generation timestamp with a list of path strings and a list of time values.
 */
package ca.evletia.roadtripradar.data

data class WeatherFrameData(
    val generated: Long,
    val paths: List<String>,
    val times: List<Long>,
)
