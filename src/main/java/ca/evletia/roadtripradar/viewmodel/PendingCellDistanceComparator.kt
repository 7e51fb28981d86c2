/*
 * Compares two pending cells by recomputing each cell's midpoint and its turf distance from one
 * fixed camera position on every call.
 */
package ca.evletia.roadtripradar.viewmodel

import ca.evletia.roadtripradar.viewmodel.MapViewModel.PendingCell

import org.maplibre.spatialk.geojson.Position
import org.maplibre.spatialk.turf.measurement.distance
import org.maplibre.spatialk.units.International

// Orders pending cells by the distance of their centre from the camera centre.
internal class PendingCellDistanceComparator(
    private val cameraCenter: Position,
) : Comparator<PendingCell> {
    private fun distanceFromCenter(pc: PendingCell): Double {
        val b = pc.cell.bounds
        // The midpoint averages the corners, e.g. longitudes -80 and -78 give -79.
        val cellCentre = Position(
            longitude = (b.southwest.longitude + b.northeast.longitude) / 2.0,
            latitude  = (b.southwest.latitude  + b.northeast.latitude)  / 2.0,
        )
        // Metres are used, but only the relative order of the results matters.
        return distance(cameraCenter, cellCentre).toDouble(International.Meters)
    }

    override fun compare(o1: PendingCell, o2: PendingCell): Int {
        // compareValues orders ascending, so the nearest cell sorts first.
        return compareValues(distanceFromCenter(o1), distanceFromCenter(o2))
    }
}
