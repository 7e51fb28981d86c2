/*
 * Animates the camera to center on pos and zoom in by two levels.
 */
package ca.evletia.roadtripradar.ui

import org.maplibre.compose.camera.CameraState
import org.maplibre.spatialk.geojson.Position

suspend fun animateCameraZoomIn(cameraState: CameraState, pos: Position) {
    cameraState.animateTo(
        finalPosition = cameraState.position.copy(
            target = pos,
            zoom = cameraState.position.zoom + 2,
        ),
    )
}
