package ca.evletia.roadtripradar.model

import org.maplibre.spatialk.geojson.Position

/**
 * A nearby point of interest and the category query it belongs to.
 */
data class NearbyPoi(
    val name: String,
    val subtitle: String,
    val position: Position,
    val categoryQuery: String,
)
