/*
 * Sets up a full-screen activity window and hosts the app's Compose UI. RoadTripRadarApp gets a
 * MapViewModel from the Activity's owner and keeps the map style in Compose state, which it writes
 * back to preferences on each change. It derives the dark theme from that style and the
 * configuration's UI mode. The map screen and terms overlay render inside the location-permission
 * gate.
 */
package ca.evletia.roadtripradar

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import ca.evletia.roadtripradar.data.isDarkForAppTheme
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.ui.LocationPermissionGate
import ca.evletia.roadtripradar.ui.MapScreen
import ca.evletia.roadtripradar.ui.TermsOverlay
import ca.evletia.roadtripradar.ui.theme.RoadTripRadarTheme
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModelFactory

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Hide status bar (not nav bar); the status bar shows on swipe.
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.statusBars())
        // Hidden status bars reappear only briefly on a swipe and then hide again, so the hide
        // call above stays in effect.
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Window insets are configured before content is set, so the first frame is already drawn
        // edge to edge without a status bar.
        setContent { RoadTripRadarApp() }
    }
}

@Composable
fun RoadTripRadarApp() {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current

    // Shared ViewModel scoped to the Activity — survives config changes.
    val viewModel: MapViewModel = viewModel(
        factory = MapViewModelFactory(context)
    )

    // Map style is mirrored locally so the theme reacts to style changes.
    // Fall back to a default when the stored style can't be read.
    val defaultStyle = PreferencesRepository.defaultMapStyleFor(context)
    // With no keys, preferences are read only once, when this composable first enters composition;
    // after that, onStyleChange is the only path that updates the state.
    val mapStyleState = remember {
        mutableStateOf(
            try {
                viewModel.prefsRepo.mapStyle
            } catch (e: IllegalArgumentException) {
                // Only IllegalArgumentException is caught; any other exception from the preference
                // read still propagates.
                defaultStyle
            }
        )
    }
    val mapStyle = mapStyleState.value

    // Keyed on uiMode and mapStyle, so a system night-mode switch or a style change recomputes the
    // theme.
    val isDark = remember(configuration.uiMode, mapStyle) {
        isDarkForAppTheme(mapStyleState.value, context)
    }

    RoadTripRadarTheme(darkTheme = isDark, dynamicColor = false) {
        // The lambda's granted value is forwarded to MapScreen as locationPermissionGranted.
        LocationPermissionGate(viewModel = viewModel) { granted ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // onStyleChange sets local state first, which triggers recomposition and the theme
                // key, then persists the style.
                MapScreen(
                    vm = viewModel,
                    mapStyle = mapStyleState.value,
                    onStyleChange = { newStyle ->
                        mapStyleState.value = newStyle
                        viewModel.prefsRepo.mapStyle = newStyle
                    },
                    locationPermissionGranted = granted
                )

                // Terms overlay — on top of the map
                TermsOverlay(viewModel = viewModel)
            }
        }
    }
}
