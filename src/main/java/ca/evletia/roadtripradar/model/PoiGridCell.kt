package ca.evletia.roadtripradar.model

import org.maplibre.spatialk.geojson.BoundingBox

/**
 * A grid cell used for POI loading, addressed by integer (iLat, iLon) indices.
 * Its [id] is derived from those indices only.
 */
data class PoiGridCell(val iLat: Int, val iLon: Int, val bounds: BoundingBox) {
    /**
     * Bounds are ignored, so iLat 3 and iLon -7 always give "g_3_-7".
     */
    val id: String get() = "g_${iLat}_$iLon"
}
