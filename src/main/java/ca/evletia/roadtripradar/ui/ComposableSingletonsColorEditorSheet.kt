package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import ca.evletia.roadtripradar.R

// Shared button and label content for the color editor sheet, keyed by Compose group key.
internal object `ComposableSingletons$ColorEditorSheetKt` {
	/**
	 * The keys name the compiled singletons these entries stand for; Compose gives the content its
	 * own group key.
	 */
	internal val `lambda$1155781370` = composableLambdaInstance(
		key = 1155781370,
		tracked = false,
		block = @Composable { rowScope: RowScope ->
			Text(text = stringResource(R.string.action_cancel))
		}
	)

	internal val `lambda$732740317` = composableLambdaInstance(
		key = 732740317,
		tracked = false,
		block = @Composable { rowScope: RowScope ->
			Text(text = stringResource(R.string.action_reset))
		}
	)

	/**
	 * Same cancel label as above, but with its own key so each call site keeps a separate group.
	 */
	internal val `lambda$_178721964` = composableLambdaInstance(
		key = -178721964,
		tracked = false,
		block = @Composable { rowScope: RowScope ->
			Text(text = stringResource(R.string.action_cancel))
		}
	)

	internal val `lambda$_1015516907` = composableLambdaInstance(
		key = -1015516907,
		tracked = false,
		block = @Composable { rowScope: RowScope ->
			Text(text = stringResource(R.string.color_editor_preview))
		}
	)

	/**
	 * Takes no RowScope receiver, so it is typed as Function2 for slots outside a row.
	 */
	internal val `lambda$947777234` = composableLambdaInstance(
		key = 947777234,
		tracked = false,
		block = @Composable {
			Text(text = stringResource(R.string.color_editor_hex))
		}
	) as Function2<Composer, Int, Unit>

	internal val `lambda$2061665040` = composableLambdaInstance(
		key = 2061665040,
		tracked = false,
		block = @Composable { rowScope: RowScope ->
			Text(text = stringResource(R.string.action_save))
		}
	)
}

/**
 * Hands the content back as it is: the compiler already caches each capture-free composable lambda
 * as a keyed singleton, and the runtime cannot invoke one such singleton nested in another.
 */
@Suppress("UNUSED_PARAMETER")
private fun <T> composableLambdaInstance(key: Int, tracked: Boolean, block: T): T = block
