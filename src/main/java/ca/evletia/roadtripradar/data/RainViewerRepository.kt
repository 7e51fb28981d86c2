package ca.evletia.roadtripradar.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the list of past radar frames from RainViewer's public weather-maps index.
 */
object RainViewerRepository {
    /**
     * The frames oldest first, each as a tile URL template for a raster source (256 px tiles,
     * colour scheme 2, smoothed, snow shown); null when the request or its answer fails.
     */
    suspend fun fetchFrames(): WeatherFrameData? = withContext(Dispatchers.IO) {
        runCatching {
            val json = JSONObject(readUrl(endpointUrl("https://api.rainviewer.com/public/weather-maps.json")))
            val host = json.getString("host")
            val past = json.getJSONObject("radar").getJSONArray("past")
            val frames = (0 until past.length()).map { past.getJSONObject(it) }
            WeatherFrameData(
                generated = json.getLong("generated"),
                // The tile host is an outside server too, so it goes through endpointUrl as well.
                paths = frames.map { endpointUrl("$host${it.getString("path")}/256/{z}/{x}/{y}/2/1_1.png") },
                times = frames.map { it.getLong("time") },
            )
        }.getOrNull()
    }
}
