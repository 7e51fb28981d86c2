/*
 * Animates the camera so it centers on pos, while copy leaves every other camera setting as it
 * was.
 */
package ca.evletia.roadtripradar.ui

import org.maplibre.compose.camera.CameraState
import org.maplibre.spatialk.geojson.Position

suspend fun animateCameraToPoint(cameraState: CameraState, pos: Position) {
    cameraState.animateTo(
        finalPosition = cameraState.position.copy(
            target = pos,
        ),
    )
}
