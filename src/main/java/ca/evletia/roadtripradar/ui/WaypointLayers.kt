/*
 * Turns the route into map layers, each fed by its own GeoJSON source built from the arguments:
 * one point for the popup's place, one line through the stops still ahead, and one feature
 * collection shared by the stop circles and their number labels. Properties written into each stop
 * feature (id, label, active) are read back by style expressions. This lets a single source set
 * each marker's size, colour and text, and the stored id turns a tap back into its Waypoint. Layer
 * ids are fixed strings, one per layer.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.evletia.roadtripradar.data.Waypoint
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.maplibre.compose.expressions.dsl.asBoolean
import org.maplibre.compose.expressions.dsl.asString
import org.maplibre.compose.expressions.dsl.condition
import org.maplibre.compose.expressions.dsl.const
import org.maplibre.compose.expressions.dsl.feature
import org.maplibre.compose.expressions.dsl.format
import org.maplibre.compose.expressions.dsl.span
import org.maplibre.compose.expressions.dsl.switch
import org.maplibre.compose.expressions.value.LineCap
import org.maplibre.compose.expressions.value.LineJoin
import org.maplibre.compose.layers.CircleLayer
import org.maplibre.compose.layers.LineLayer
import org.maplibre.compose.layers.SymbolLayer
import org.maplibre.compose.sources.GeoJsonData
import org.maplibre.compose.sources.rememberGeoJsonSource
import org.maplibre.compose.util.ClickResult
import org.maplibre.spatialk.geojson.Feature
import org.maplibre.spatialk.geojson.FeatureCollection
import org.maplibre.spatialk.geojson.LineString
import org.maplibre.spatialk.geojson.Point
import org.maplibre.spatialk.geojson.Position

/** A ringed dot where the popup's place is, before it joins the route. */
@Composable
fun TappedPoiPreviewLayer(position: Position) {
    // A source holding a single point at the popup's place, drawn as one circle with a contrasting
    // ring.
    val source = rememberGeoJsonSource(data = GeoJsonData.Features(Point(position)))
    CircleLayer(
        id = "tapped-poi-preview",
        source = source,
        radius = const(9.dp),
        color = const(MaterialTheme.colorScheme.tertiary),
        strokeColor = const(MaterialTheme.colorScheme.onTertiary),
        strokeWidth = const(3.dp),
    )
}

/**
 * The line still to drive: from the driver to the active stop and on through the stops after it.
 * Stops before the active one are behind the driver and left out.
 */
@Composable
fun WaypointRouteLineLayer(waypoints: List<Waypoint>, activeIndex: Int?, userPos: Position) {
    // Nothing is drawn without a target, or when the index no longer fits the list; for example, 3
    // stops with activeIndex 3 returns here.
    if (activeIndex == null || activeIndex !in waypoints.indices) return
    // The driver's position goes first so the line starts at the car. Example: stops A, B, C with
    // activeIndex 1 give the points driver, B, C; with the last stop active the line has just two
    // points.
    val line = LineString(listOf(userPos) + waypoints.drop(activeIndex).map { it.position })
    val source = rememberGeoJsonSource(data = GeoJsonData.Features(line))
    LineLayer(
        id = "waypoint-route-line",
        source = source,
        color = const(MaterialTheme.colorScheme.primary),
        opacity = const(0.8f),
        width = const(4.dp),
        cap = const(LineCap.Round),
        join = const(LineJoin.Round),
    )
}

/** Numbered circles for the stops; the active stop is larger and in the primary colour. */
@Composable
fun WaypointMarkersLayer(
    waypoints: List<Waypoint>,
    activeWaypointId: Long?,
    onWaypointClick: (Waypoint) -> Unit,
) {
    // Labels come from list position, not from id, so numbers follow route order: stops with ids 7
    // and 3, in that order, are labelled 1 and 2, and a reorder renumbers them.
    val features = waypoints.mapIndexed { i, wp ->
        Feature(
            geometry = Point(wp.position),
            properties = buildJsonObject {
                // Stored so the click handler can read it back with longOrNull and find the
                // matching Waypoint.
                put("id", wp.id)
                put("label", (i + 1).toString())
                // True only for a stop whose id matches; a null activeWaypointId marks no stop
                // active.
                put("active", wp.id == activeWaypointId)
            },
        )
    }
    // One source feeds both the circle layer and the label layer, so each number sits on its own
    // marker.
    val source = rememberGeoJsonSource(data = GeoJsonData.Features(FeatureCollection(features)))
    val isActive = feature["active"].asBoolean()
    val colors = MaterialTheme.colorScheme
    // Active stops draw at 14 dp in primary and the others at 11 dp in secondary, chosen per
    // feature by the switch on isActive.
    CircleLayer(
        id = "waypoint-markers",
        source = source,
        radius = switch(condition(isActive, const(14.dp)), fallback = const(11.dp)),
        color = switch(condition(isActive, const(colors.primary)), fallback = const(colors.secondary)),
        strokeColor = const(colors.surface),
        strokeWidth = const(2.dp),
        // The tapped marker's id finds its stop; a stop removed meanwhile is ignored.
        onClick = { hits ->
            val id = hits.firstOrNull()?.properties?.get("id")?.jsonPrimitive?.longOrNull
            waypoints.firstOrNull { it.id == id }?.let(onWaypointClick)
            ClickResult.Consume
        },
    )
    // Allowing overlap and ignoring placement keep every number visible where markers crowd; the
    // text colour is chosen by the same isActive test as the circle fill it sits on.
    SymbolLayer(
        id = "waypoint-marker-labels",
        source = source,
        textField = format(span(feature["label"].asString())),
        textSize = const(12.sp),
        textColor = switch(condition(isActive, const(colors.onPrimary)), fallback = const(colors.onSecondary)),
        textAllowOverlap = const(true),
        textIgnorePlacement = const(true),
    )
}
