package ca.evletia.roadtripradar.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.*
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.model.*
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import kotlinx.serialization.json.*
import org.maplibre.compose.expressions.dsl.const
import org.maplibre.compose.expressions.dsl.image
import org.maplibre.compose.layers.*
import org.maplibre.compose.sources.*
import org.maplibre.compose.util.ClickResult
import org.maplibre.spatialk.geojson.*

/** The filled Material icon named [iconName]; a pin when none matches. */
internal fun poiIconVector(iconName: String): ImageVector = runCatching {
    Class.forName("androidx.compose.material.icons.filled.${iconName}Kt")
        .getMethod("get$iconName", Icons.Filled::class.java).invoke(null, Icons.Filled) as ImageVector
}.getOrDefault(Icons.Filled.Place)

/** The loaded places of each enabled category as haloed icons; a tap opens the popup. */
@Composable
fun NearbyPoiLayers(
    vm: MapViewModel, poiEnabledCategories: Set<String>, isLoading: Boolean, poiCategoriesVersion: Int, onPoiClick: (Position) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    POI_CATEGORIES.filter { it.query in poiEnabledCategories }.forEach { category ->
        key(category.query) {
            // The end of a load is a key too, so the last cell's places are in the final build.
            val pois = remember(poiCategoriesVersion, poiEnabledCategories, isLoading) {
                vm.nearbyPois.filter { it.categoryQuery == category.query }
            }
            SymbolLayer(
                id = "poi-${category.query}",
                source = rememberGeoJsonSource(GeoJsonData.Features(FeatureCollection(pois.mapIndexed { i, poi ->
                    Feature(Point(poi.position), buildJsonObject { put("i", i) })
                }))),
                iconImage = image(rememberVectorPainter(remember { poiIconVector(category.iconName) }), drawAsSdf = true),
                iconColor = const(colors.primary), iconHaloColor = const(colors.surface), iconHaloWidth = const(2.dp),
                iconOpacity = const(vm.poiIconOpacity), iconAllowOverlap = const(true),
                onClick = { features ->
                    features.firstOrNull()?.properties?.get("i")?.jsonPrimitive?.intOrNull?.let(pois::getOrNull)?.let {
                        vm.tappedPoi = it
                        vm.tappedPoiOrigin = MapViewModel.TappedPoiOrigin.NearbyPlace
                        onPoiClick(it.position)
                        ClickResult.Consume
                    } ?: ClickResult.Pass
                },
            )
        }
    }
}

/** Outlines of [boxes] in one line layer. */
@Composable
private fun BoxOutlines(id: String, boxes: List<BoundingBox>, color: Color, opacity: Float = 1f) {
    val data = GeoJsonData.Features(FeatureCollection(boxes.map { Feature(PoiViewportChunks.boundingBoxOutlineLineString(it), null) }))
    LineLayer(id = id, source = rememberGeoJsonSource(data), color = const(color), opacity = const(opacity), width = const(2.dp))
}

/** An outline around the cells still loading; gone when loading ends. */
@Composable
fun PoiLoadBoundsLayer(bounds: BoundingBox?, isDark: Boolean, isLoading: Boolean) {
    // A thin line vanishes into a dark map, so it is drawn more opaque there.
    if (isLoading && bounds != null) BoxOutlines("poi-load-bounds", listOf(bounds), MaterialTheme.colorScheme.primary, if (isDark) 0.9f else 0.7f)
}

/** Red outlines around the cells that failed to load, until a retry. */
@Composable
fun FailedCellsLayer(failedCellBounds: List<BoundingBox>, hasFailedCells: Boolean) {
    if (hasFailedCells) BoxOutlines("poi-failed-cells", failedCellBounds, MaterialTheme.colorScheme.error)
}
