package ca.evletia.roadtripradar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.Waypoint

/**
 * Label for a waypoint row: numbered (1-based) together with [Waypoint.name] when the name isn't blank,
 * otherwise numbered only.
 */
@Composable
internal fun waypointDisplayLabel(wp: Waypoint, index: Int): String {
    // A blank or whitespace-only name counts as missing and falls back to the unnamed label.
    val name = wp.name?.takeIf { it.isNotBlank() }
    return if (name != null) {
        // The index is zero-based, so index 2 is shown as 3.
        stringResource(R.string.waypoint_numbered, index + 1, name)
    } else {
        stringResource(R.string.waypoint_unnamed, index + 1)
    }
}
