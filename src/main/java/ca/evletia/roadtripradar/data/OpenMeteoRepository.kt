package ca.evletia.roadtripradar.data

import ca.evletia.roadtripradar.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.maplibre.spatialk.geojson.Position
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Current conditions at one place, in Open-Meteo's default units. */
data class OpenMeteoSnapshot(
    val temperatureC: Double,
    val windSpeedKmh: Double,
    /** Where the wind blows from, degrees clockwise from north. */
    val windDirectionDeg: Double,
)

/**
 * Reads the current temperature and wind for a position from the Open-Meteo forecast API.
 */
class OpenMeteoRepository {
    /** The current reading at [position], or null when the request or its answer fails. */
    suspend fun fetchCurrent(position: Position): OpenMeteoSnapshot? = withContext(Dispatchers.IO) {
        runCatching {
            val url = endpointUrl(
                "https://api.open-meteo.com/v1/forecast?latitude=${position.latitude}" +
                    "&longitude=${position.longitude}&current=temperature_2m,wind_speed_10m,wind_direction_10m"
            )
            val current = JSONObject(readUrl(url)).getJSONObject("current")
            OpenMeteoSnapshot(
                temperatureC = current.getDouble("temperature_2m"),
                windSpeedKmh = current.getDouble("wind_speed_10m"),
                windDirectionDeg = current.getDouble("wind_direction_10m"),
            )
        }.getOrNull()
    }
}

/** GETs [url] and returns its body; a non-2xx answer throws IOException, so callers treat it as a failure. */
internal fun readUrl(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    // Short timeouts: a stalled server should leave the overlay empty, not hang the refresh.
    connection.connectTimeout = 10_000
    connection.readTimeout = 10_000
    // The place server's usage policy asks every client to name itself.
    connection.setRequestProperty("User-Agent", "RoadTripRadar/${BuildConfig.VERSION_NAME}")
    try {
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $url")
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}
