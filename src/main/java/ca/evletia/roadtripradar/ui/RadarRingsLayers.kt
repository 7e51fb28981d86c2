package ca.evletia.roadtripradar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.evletia.roadtripradar.model.LABEL_PROPERTY
import ca.evletia.roadtripradar.model.RadarRingsData
import org.maplibre.compose.expressions.dsl.*
import org.maplibre.compose.layers.LineLayer
import org.maplibre.compose.layers.SymbolLayer
import org.maplibre.compose.sources.GeoJsonData
import org.maplibre.compose.sources.rememberGeoJsonSource

/** Full cyan on dark maps; a deeper cyan on light maps, where full cyan washes out. */
private val RingCyanDark = Color(0xFF00FFFF)
private val RingCyanLight = Color(0xFF00ACC1)

/**
 * The cyan range rings around the driver and their distance labels. The sources are keyed on the
 * data, so new rings replace the old ones in place.
 */
@Composable
fun RadarRingsLayers(ringsData: RadarRingsData, isDark: Boolean) {
    val cyan = if (isDark) RingCyanDark else RingCyanLight
    val rings = rememberGeoJsonSource(GeoJsonData.Features(ringsData.ringsFeatures))
    LineLayer(
        id = "radar-rings",
        source = rings,
        color = const(cyan),
        width = const(1.5.dp),
        opacity = const(0.8f),
    )
    val labels = rememberGeoJsonSource(GeoJsonData.Features(ringsData.labelsFeatures))
    SymbolLayer(
        id = "radar-ring-labels",
        source = labels,
        textField = format(span(feature[LABEL_PROPERTY].asString())),
        textColor = const(cyan),
        // The halo takes the map's background tone so labels read over roads and water.
        textHaloColor = const(if (isDark) Color.Black else Color.White),
        textHaloWidth = const(1.5.dp),
        textSize = const(12.sp),
        textAllowOverlap = const(true),
    )
}
