package ca.evletia.roadtripradar.ui

import ca.evletia.roadtripradar.data.Waypoint

/** One displayed row in the route editor. */
internal data class RouteEditorRowItem(val waypoint: Waypoint, val index: Int, val isActive: Boolean)
