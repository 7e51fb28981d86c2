package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Slider track with the enlarged height used by the glove-friendly controls.
internal object ComposableSingletonsGloveFriendlyControls {
	/**
	 * Passes the slider's own state so the track follows the thumb. Only the height changes;
	 * colors and drawing stay at SliderDefaults.
	 */
	internal val thickSliderTrack: @Composable (SliderState) -> Unit = {
		SliderDefaults.Track(
			sliderState = it,
			modifier = Modifier.height(DrawerControlSizing.sliderTrackHeight)
		)
	}
}
