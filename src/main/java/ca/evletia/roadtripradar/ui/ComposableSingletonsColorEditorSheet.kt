package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ca.evletia.roadtripradar.R

// Shared button and label content for the color editor sheet and its create-from-built-in dialog.
internal object ComposableSingletonsColorEditorSheet {
	internal val cancelLabel: @Composable RowScope.() -> Unit = {
		Text(text = stringResource(R.string.action_cancel))
	}

	internal val resetLabel: @Composable RowScope.() -> Unit = {
		Text(text = stringResource(R.string.action_reset))
	}

	internal val previewLabel: @Composable RowScope.() -> Unit = {
		Text(text = stringResource(R.string.color_editor_preview))
	}

	/**
	 * Takes no RowScope receiver, for slots outside a row.
	 */
	internal val hexPlaceholder: @Composable () -> Unit = {
		Text(text = stringResource(R.string.color_editor_hex))
	}

	internal val saveLabel: @Composable RowScope.() -> Unit = {
		Text(text = stringResource(R.string.action_save))
	}
}
