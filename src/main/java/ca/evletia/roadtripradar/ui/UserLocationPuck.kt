package ca.evletia.roadtripradar.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import org.maplibre.compose.camera.CameraState
import org.maplibre.compose.location.*

/**
 * The driver's position on the map: a dot in the theme's primary colour with its accuracy circle
 * and a heading cone, so it stands out from the cyan range rings drawn around it.
 */
@Composable
fun UserLocationPuck(locationState: UserLocationState, cameraState: CameraState) {
    val primary = MaterialTheme.colorScheme.primary
    LocationPuck(
        idPrefix = "user-location",
        locationState = locationState,
        cameraState = cameraState,
        colors = LocationPuckColors(
            dotFillColorCurrentLocation = primary,
            accuracyStrokeColor = primary.copy(alpha = 0.5f),
            accuracyFillColor = primary.copy(alpha = 0.15f),
            bearingColor = primary,
        ),
        showBearing = true,
    )
}
