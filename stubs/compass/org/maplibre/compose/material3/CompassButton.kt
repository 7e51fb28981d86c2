/*
 * Stand-in for maplibre-compose's material3 CompassButton: that module is served by no registry
 * here. Written from its one caller (MapOverlay): a round button with a compass needle turned by
 * the camera bearing; a click animates the camera to `transform(current position)`.
 */
package org.maplibre.compose.material3

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.CameraState

/** Compass button: the needle shows where north is on the map; a click moves the camera to [transform]'s result. */
@Composable
fun CompassButton(
    cameraState: CameraState,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.elevatedButtonColors(),
    size: Dp,
    contentPadding: PaddingValues,
    shape: Shape,
    transform: (CameraPosition) -> CameraPosition,
) {
    val scope = rememberCoroutineScope()
    val north = MaterialTheme.colorScheme.error
    ElevatedButton(
        onClick = { scope.launch { cameraState.animateTo(finalPosition = transform(cameraState.position)) } },
        modifier = modifier.size(size),
        shape = shape,
        colors = colors,
        contentPadding = contentPadding,
    ) {
        val south = LocalContentColor.current
        // The map turns by the bearing, so north on screen is turned the other way.
        Canvas(modifier = Modifier.fillMaxSize().rotate(-cameraState.position.bearing.toFloat())) {
            val c = center
            val half = this.size.width / 5
            fun needle(tipY: Float) = Path().apply {
                moveTo(c.x, tipY); lineTo(c.x - half, c.y); lineTo(c.x + half, c.y); close()
            }
            drawPath(path = needle(tipY = 0f), color = north)
            drawPath(path = needle(tipY = this.size.height), color = south)
        }
    }
}
