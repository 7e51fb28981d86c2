package ca.evletia.roadtripradar.data

import ca.evletia.roadtripradar.model.SearchResult
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.*
import org.maplibre.spatialk.geojson.*

/** The place search server (Nominatim, JSON v2): search, optionally within a box, and reverse lookup. */
object Nominatim {
    /** Places matching [query], inside [viewbox] if given; throws on failure so a grid cell can be retried. */
    suspend fun search(query: String, viewbox: BoundingBox?, limit: Int): List<SearchResult> {
        // Nominatim's viewbox order is left,top,right,bottom.
        val box = viewbox?.run { "&viewbox=${southwest.longitude},${northeast.latitude},${northeast.longitude},${southwest.latitude}&bounded=1" }
        return get("search?q=${URLEncoder.encode(query, "UTF-8")}&format=jsonv2&limit=$limit${box.orEmpty()}").jsonArray.map {
            val o = it.jsonObject
            // The name is the server's, else the address's first part; the rest is the subtitle.
            val parts = o.str("display_name").orEmpty().split(", ")
            val name = o.str("name")?.ifBlank { null } ?: parts.first()
            SearchResult(name, parts.drop(if (parts.first() == name) 1 else 0).joinToString(", "),
                Position(o.str("lon")!!.toDouble(), o.str("lat")!!.toDouble()))
        }
    }

    /** The display address at [position], or null when the lookup fails or finds nothing. */
    suspend fun reverse(position: Position): String? = try {
        get("reverse?lat=${position.latitude}&lon=${position.longitude}&format=jsonv2").jsonObject.str("display_name")
    } catch (e: IOException) { null } catch (e: IllegalArgumentException) { null } // bad JSON

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    private suspend fun get(path: String) = withContext(Dispatchers.IO) {
        Json.parseToJsonElement(readUrl(endpointUrl("https://nominatim.openstreetmap.org/$path")))
    }
}
