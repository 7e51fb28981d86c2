package ca.evletia.roadtripradar.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.model.POI_CATEGORIES
import ca.evletia.roadtripradar.model.PoiViewportChunks
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.maplibre.compose.expressions.dsl.const
import org.maplibre.compose.expressions.dsl.image
import org.maplibre.compose.layers.CircleLayer
import org.maplibre.compose.layers.LineLayer
import org.maplibre.compose.layers.SymbolLayer
import org.maplibre.compose.sources.GeoJsonData
import org.maplibre.compose.sources.rememberGeoJsonSource
import org.maplibre.compose.util.ClickResult
import org.maplibre.spatialk.geojson.BoundingBox
import org.maplibre.spatialk.geojson.Feature
import org.maplibre.spatialk.geojson.FeatureCollection
import org.maplibre.spatialk.geojson.Point
import org.maplibre.spatialk.geojson.Position

/** The filled Material icon a category names, found by name; a plain pin when none matches. */
internal fun poiIconVector(iconName: String): ImageVector = runCatching {
    Class.forName("androidx.compose.material.icons.filled.${iconName}Kt")
        .getMethod("get$iconName", Icons.Filled::class.java)
        .invoke(null, Icons.Filled) as ImageVector
}.getOrDefault(Icons.Filled.Place)

/**
 * The loaded places of each enabled category: a round badge with the category icon, both at the
 * place-icon opacity. A tap opens the place popup and flies the camera there.
 */
@Composable
fun NearbyPoiLayers(
    vm: MapViewModel,
    poiEnabledCategories: Set<String>,
    isLoading: Boolean,
    poiCategoriesVersion: Int,
    onPoiClick: (Position) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val opacity = vm.poiIconOpacity
    POI_CATEGORIES.filter { it.query in poiEnabledCategories }.forEach { category ->
        key(category.query) {
            // The end of a load is a key too, so the last cell's places are in the final build.
            val pois = remember(poiCategoriesVersion, poiEnabledCategories, isLoading) {
                vm.nearbyPois.filter { it.categoryQuery == category.query }
            }
            val source = rememberGeoJsonSource(
                data = GeoJsonData.Features(FeatureCollection(pois.mapIndexed { i, poi ->
                    Feature(geometry = Point(poi.position), properties = buildJsonObject { put("i", i) })
                })),
            )
            val icon = remember(category.iconName) { poiIconVector(category.iconName) }
            CircleLayer(
                id = "poi-badge-${category.query}",
                source = source,
                radius = const(11.dp),
                color = const(colors.primary),
                opacity = const(opacity),
                strokeColor = const(colors.onPrimary),
                strokeWidth = const(1.dp),
                strokeOpacity = const(opacity),
                onClick = { features ->
                    val poi = features.firstOrNull()?.properties?.get("i")?.jsonPrimitive?.intOrNull?.let(pois::getOrNull)
                    if (poi == null) ClickResult.Pass else {
                        vm.tappedPoi = poi
                        vm.tappedPoiOrigin = MapViewModel.TappedPoiOrigin.NearbyPlace
                        onPoiClick(poi.position)
                        ClickResult.Consume
                    }
                },
            )
            SymbolLayer(
                id = "poi-icon-${category.query}",
                source = source,
                iconImage = image(rememberVectorPainter(icon), drawAsSdf = true),
                iconColor = const(colors.onPrimary),
                iconSize = const(0.7f),
                iconOpacity = const(opacity),
                iconAllowOverlap = const(true),
            )
        }
    }
}

/** An outline around the cells still loading; gone when loading ends. */
@Composable
fun PoiLoadBoundsLayer(bounds: BoundingBox?, isDark: Boolean, isLoading: Boolean) {
    if (!isLoading || bounds == null) return
    val source = rememberGeoJsonSource(
        data = GeoJsonData.Features(PoiViewportChunks.boundingBoxOutlineLineString(bounds)),
    )
    LineLayer(
        id = "poi-load-bounds",
        source = source,
        color = const(MaterialTheme.colorScheme.primary),
        // A thin line vanishes into a dark map, so it is drawn more opaque there.
        opacity = const(if (isDark) 0.9f else 0.7f),
        width = const(2.dp),
    )
}

/** Red outlines around the cells whose places failed to load, until a retry loads them. */
@Composable
fun FailedCellsLayer(failedCellBounds: List<BoundingBox>, hasFailedCells: Boolean) {
    if (!hasFailedCells) return
    val source = rememberGeoJsonSource(
        data = GeoJsonData.Features(FeatureCollection(failedCellBounds.map {
            Feature(geometry = PoiViewportChunks.boundingBoxOutlineLineString(it), properties = null)
        })),
    )
    LineLayer(
        id = "poi-failed-cells",
        source = source,
        color = const(MaterialTheme.colorScheme.error),
        width = const(2.dp),
    )
}
