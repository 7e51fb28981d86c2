package ca.evletia.roadtripradar.data

import ca.evletia.roadtripradar.model.SearchResult
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.maplibre.spatialk.geojson.BoundingBox
import org.maplibre.spatialk.geojson.Position

/**
 * The place search server (Nominatim, JSON v2): text and category search, optionally bounded to
 * a box, and reverse lookup of an address. Every URL goes through [endpointUrl].
 */
object Nominatim {
    private const val BASE = "https://nominatim.openstreetmap.org"

    /** The server's usage policy asks every client to name itself. */
    private const val USER_AGENT = "RoadTripRadar/1.15.0"

    /**
     * Places matching [query], only inside [viewbox] when one is given. Throws on any network or
     * server failure so a caller loading grid cells can mark the cell failed and retry it.
     */
    suspend fun search(query: String, viewbox: BoundingBox?, limit: Int): List<SearchResult> {
        val box = viewbox?.let {
            // Nominatim's viewbox order is left,top,right,bottom.
            "&viewbox=${it.southwest.longitude},${it.northeast.latitude},${it.northeast.longitude},${it.southwest.latitude}&bounded=1"
        }.orEmpty()
        val body = get("$BASE/search?q=${URLEncoder.encode(query, "UTF-8")}&format=jsonv2&limit=$limit$box")
        return Json.parseToJsonElement(body).jsonArray.map { it.jsonObject.toSearchResult() }
    }

    /** The display address at [position], or null when the lookup fails or finds nothing. */
    suspend fun reverse(position: Position): String? = try {
        val body = get("$BASE/reverse?lat=${position.latitude}&lon=${position.longitude}&format=jsonv2")
        Json.parseToJsonElement(body).jsonObject["display_name"]?.jsonPrimitive?.content
    } catch (e: IOException) {
        null
    } catch (e: IllegalArgumentException) {
        null // malformed JSON
    }

    private suspend fun get(publicUrl: String): String = withContext(Dispatchers.IO) {
        val conn = URL(endpointUrl(publicUrl)).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", USER_AGENT)
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /** The name is the first part of the display name unless the server gives one; the rest is the subtitle. */
    private fun JsonObject.toSearchResult(): SearchResult {
        val parts = this["display_name"]?.jsonPrimitive?.content.orEmpty().split(", ")
        val name = this["name"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } ?: parts.first()
        return SearchResult(
            name = name,
            subtitle = parts.drop(if (parts.first() == name) 1 else 0).joinToString(", "),
            position = Position(
                longitude = getValue("lon").jsonPrimitive.content.toDouble(),
                latitude = getValue("lat").jsonPrimitive.content.toDouble(),
            ),
        )
    }
}
