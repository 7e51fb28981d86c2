package ca.evletia.roadtripradar.data

import org.maplibre.spatialk.geojson.Position

/**
 * One stop of the route. [id] stays the same when the stop moves in the list, so the active
 * stop and the editor's rows follow it; [name] is null for a dropped pin.
 */
data class Waypoint(val id: Long, val name: String?, val position: Position)
