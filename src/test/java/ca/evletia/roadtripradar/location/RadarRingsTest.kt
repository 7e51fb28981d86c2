package ca.evletia.roadtripradar.location

import ca.evletia.roadtripradar.model.*
import org.junit.Assert.*
import org.junit.Test
import org.maplibre.spatialk.geojson.Position
import org.maplibre.spatialk.units.International.Meters
import org.maplibre.spatialk.units.extensions.meters

/** The range-ring rules: spacing by zoom tier, distance labels in both unit systems, label placement. */
class RadarRingsTest {
    @Test
    fun spacingFollowsTheZoomTiers() {
        assertEquals(listOf(50.0, 100.0, 150.0, 200.0), ringDistancesForZoom(17.0).map { it.toDouble(Meters) })
        // Tier floors belong to the closer tier: 14.0 is tier 1, just below it tier 2.
        assertEquals(listOf(200.0, 500.0, 500_000.0), listOf(14.0, 13.99, 1.0).map { ringDistancesForZoom(it)[0].toDouble(Meters) })
    }

    @Test
    fun labelsUseSmallUnitsForShortDistancesAndDropWholeDecimals() {
        assertEquals(listOf("999 m", "2 km", "2.5 km"), listOf(999.0, 2_000.0, 2_500.0).map { formatDistanceLabel(it.meters, true) })
        assertEquals(listOf("164 ft", "1.5 mi"), listOf(50.0, 2_414.0).map { formatDistanceLabel(it.meters, false) })
    }

    @Test
    fun labelsSitTowardsTheTopOfTheScreenAndRingsAtTheirDistance() {
        fun rings(bearing: Double) = buildRadarRingsData(Position(-75.0, 45.0), listOf(1_000.0.meters), bearing, true)
        fun label(bearing: Double) = rings(bearing).labelsFeatures.features.single().geometry.coordinates
        assertTrue(label(0.0).latitude > 45.008)
        // Heading east, east is at the top of the screen.
        assertTrue(label(90.0).longitude > -74.988)
        assertEquals(45.00899, rings(0.0).ringsFeatures.features.single().geometry.coordinates[0].latitude, 1e-5)
    }
}
