package ca.evletia.roadtripradar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import org.maplibre.compose.expressions.dsl.const
import org.maplibre.compose.layers.RasterLayer
import org.maplibre.compose.sources.rememberRasterSource

/**
 * Radar frames as map layers: one raster source and layer per frame, all kept in the style so
 * their tiles stay loaded, with only [currentFrameIndex] visible. Playback then only changes
 * opacities and never waits for tiles.
 */
@Composable
fun WeatherRadarLayers(framePaths: List<String>, currentFrameIndex: Int, opacity: Float) {
    framePaths.forEachIndexed { index, tileUrl ->
        // Keyed by URL so a refreshed frame list drops the old frames and keeps the ones it shares.
        key(tileUrl) {
            val source = rememberRasterSource(tiles = listOf(tileUrl), tileSize = 256)
            RasterLayer(
                id = "weather-radar-$tileUrl",
                source = source,
                // Hidden frames stay at opacity 0 rather than leaving the style.
                opacity = const(if (index == currentFrameIndex) opacity else 0f),
            )
        }
    }
}
