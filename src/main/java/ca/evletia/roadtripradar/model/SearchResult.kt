package ca.evletia.roadtripradar.model

import org.maplibre.spatialk.geojson.Position
import org.maplibre.spatialk.units.Length

/**
 * position is longitude-first, as in GeoJSON; distance defaults to null.
 */
data class SearchResult(
    val name: String,          // e.g., "Calgary"
    val subtitle: String,      // e.g., "Alberta, Canada"
    val position: Position,    // Longitude, Latitude
    val distance: Length? = null
)
