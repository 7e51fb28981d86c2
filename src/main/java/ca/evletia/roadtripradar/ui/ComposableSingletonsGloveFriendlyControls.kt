package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Slider track with the enlarged height used by the glove-friendly controls.
internal object `ComposableSingletons$GloveFriendlyControlsKt` {
	/**
	 * Passes the slider's own state so the track follows the thumb. Only the height changes;
	 * colors and drawing stay at SliderDefaults.
	 */
	internal val `lambda$_1562920293` = composableLambdaInstance(
		key = -1562920293,
		tracked = false,
		block = @Composable { it: SliderState ->
			SliderDefaults.Track(
				sliderState = it,
				modifier = Modifier.height(DrawerControlSizing.sliderTrackHeight)
			)
		}
	)
}

/**
 * Hands the content back as it is: the compiler already caches a capture-free composable lambda
 * as a keyed singleton, and a runtime lambda instance wrapped around it fails the Function3 cast.
 */
@Suppress("UNUSED_PARAMETER")
private fun <T> composableLambdaInstance(key: Int, tracked: Boolean, block: T): T = block
