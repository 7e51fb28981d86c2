package ca.evletia.roadtripradar.model

import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.maplibre.spatialk.geojson.*
import org.maplibre.spatialk.turf.measurement.offset
import org.maplibre.spatialk.turf.transformation.circle
import org.maplibre.spatialk.units.*
import org.maplibre.spatialk.units.extensions.degrees
import org.maplibre.spatialk.units.extensions.meters

/** Lowest zoom of each ring tier, the same tiers MapScreen rebuilds the rings on. */
private val TIER_MIN_ZOOMS = listOf(16.0, 14.0, 12.0, 10.0, 8.0, 6.0, 4.0)

/**
 * Ring spacing per tier, in metres. Each tier spans two zoom levels (a factor of four in scale),
 * and the spacing keeps the first ring inside the view at the tier's closest zoom.
 */
private val TIER_SPACING_M = listOf(50, 200, 500, 2_000, 10_000, 50_000, 200_000, 500_000)

private const val RING_COUNT = 4
private const val RING_STEPS = 96

/** Distances of the range rings at [zoom]: [RING_COUNT] evenly spaced rings for the zoom's tier. */
fun ringDistancesForZoom(zoom: Double): List<Length> {
    val tier = TIER_MIN_ZOOMS.indexOfFirst { zoom >= it }.let { if (it < 0) TIER_MIN_ZOOMS.size else it }
    val spacing = TIER_SPACING_M[tier].meters
    return (1..RING_COUNT).map { spacing * it.toDouble() }
}

/**
 * Rings around [center] at [distances], and one label point per ring on the side that faces the
 * top of the screen: a camera turned to [bearingDeg] shows that bearing at the top.
 */
fun buildRadarRingsData(
    center: Position,
    distances: List<Length>,
    bearingDeg: Double,
    useMetric: Boolean,
): RadarRingsData {
    val up = Bearing.North + bearingDeg.degrees
    val rings = distances.map { distance ->
        val outline = circle(center = center, radius = distance, steps = RING_STEPS).coordinates.first()
        Feature(LineString(outline), JsonObject(emptyMap()))
    }
    val labels = distances.map { distance ->
        Feature(
            Point(center.offset(distance, up)),
            JsonObject(mapOf(LABEL_PROPERTY to JsonPrimitive(formatDistanceLabel(distance, useMetric)))),
        )
    }
    return RadarRingsData(FeatureCollection(rings), FeatureCollection(labels))
}

/** Feature property holding a ring's label text. */
const val LABEL_PROPERTY = "label"

/**
 * A distance for display: metres below 1 km, feet below 0.1 mi, else kilometres or miles with one
 * decimal under ten ("2.5 km", "12 mi"). A whole number drops its ".0" so ring labels stay short.
 * Unit symbols come from the units library.
 */
fun formatDistanceLabel(length: Length, useMetric: Boolean): String {
    val large = if (useMetric) International.Kilometers else Imperial.Miles
    val value = length.toDouble(large)
    if (value < (if (useMetric) 1.0 else 0.1)) {
        return length.toString(if (useMetric) International.Meters else Imperial.Feet, decimalPlaces = 0)
    }
    val tenths = (value * 10).roundToLong()
    return length.toString(large, decimalPlaces = if (tenths < 100 && tenths % 10 != 0L) 1 else 0)
}
