package ca.evletia.roadtripradar.location

import ca.evletia.roadtripradar.model.buildRadarRingsData
import ca.evletia.roadtripradar.model.formatDistanceLabel
import ca.evletia.roadtripradar.model.ringDistancesForZoom
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.spatialk.geojson.Position
import org.maplibre.spatialk.units.International.Meters
import org.maplibre.spatialk.units.extensions.meters

/** The range-ring rules: spacing by zoom tier, distance labels in both unit systems, label placement. */
class RadarRingsTest {
    private fun spacingAt(zoom: Double) = ringDistancesForZoom(zoom).map { it.toDouble(Meters) }

    @Test
    fun spacingFollowsTheZoomTiers() {
        assertEquals(listOf(50.0, 100.0, 150.0, 200.0), spacingAt(17.0))
        // Tier floors belong to the closer tier: 14.0 is tier 1, just below it tier 2.
        assertEquals(200.0, spacingAt(14.0).first(), 0.0)
        assertEquals(500.0, spacingAt(13.99).first(), 0.0)
        assertEquals(500_000.0, spacingAt(1.0).first(), 0.0)
    }

    @Test
    fun labelsUseSmallUnitsForShortDistancesAndDropWholeDecimals() {
        assertEquals("999 m", formatDistanceLabel(999.0.meters, useMetric = true))
        assertEquals("2 km", formatDistanceLabel(2_000.0.meters, useMetric = true))
        assertEquals("2.5 km", formatDistanceLabel(2_500.0.meters, useMetric = true))
        assertEquals("164 ft", formatDistanceLabel(50.0.meters, useMetric = false))
        assertEquals("1.5 mi", formatDistanceLabel(2_414.0.meters, useMetric = false))
    }

    @Test
    fun labelsSitTowardsTheTopOfTheScreenForTheCameraBearing() {
        val center = Position(longitude = -75.0, latitude = 45.0)
        val northUp = buildRadarRingsData(center, listOf(1_000.0.meters), bearingDeg = 0.0, useMetric = true)
        val north = northUp.labelsFeatures.features.single()
        assertTrue(north.geometry.coordinates.latitude > 45.008)
        assertEquals(-75.0, north.geometry.coordinates.longitude, 1e-9)
        assertEquals("1 km", north.properties["label"]!!.jsonPrimitive.content)

        // Heading east, east is at the top of the screen.
        val east = buildRadarRingsData(center, listOf(1_000.0.meters), bearingDeg = 90.0, useMetric = false)
            .labelsFeatures.features.single()
        assertTrue(east.geometry.coordinates.longitude > -74.988)
        assertEquals(45.0, east.geometry.coordinates.latitude, 1e-5)
        assertEquals("0.6 mi", east.properties["label"]!!.jsonPrimitive.content)

        // Each ring is a closed line at its distance from the centre.
        val ring = northUp.ringsFeatures.features.single().geometry.coordinates
        assertEquals(ring.first(), ring.last())
        assertEquals(45.00899, ring.first().latitude, 1e-5)
    }
}
