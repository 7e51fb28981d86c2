package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import ca.evletia.roadtripradar.R

// Shared button and label content for the color editor sheet, keyed by Compose group key.
internal object `ComposableSingletons$ColorEditorSheetKt` {
	/**
	 * The key is the group identity Compose uses for this content, so each lambda needs a distinct
	 * key. The cast adds the Composer and change-flag Int that composable lambdas are invoked
	 * with.
	 */
	internal val `lambda$1155781370` = composableLambdaInstance(
		key = 1155781370,
		tracked = false,
		block = @Composable { rowScope: RowScope ->
			Text(text = stringResource(R.string.action_cancel))
		}
	) as Function3<RowScope, Composer, Int, Unit>

	internal val `lambda$732740317` = composableLambdaInstance(
		key = 732740317,
		tracked = false,
		block = @Composable { rowScope: RowScope ->
			Text(text = stringResource(R.string.action_reset))
		}
	) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * Same cancel label as above, but with its own key so each call site keeps a separate group.
	 */
	internal val `lambda$_178721964` = composableLambdaInstance(
		key = -178721964,
		tracked = false,
		block = @Composable { rowScope: RowScope ->
			Text(text = stringResource(R.string.action_cancel))
		}
	) as Function3<RowScope, Composer, Int, Unit>

	internal val `lambda$_1015516907` = composableLambdaInstance(
		key = -1015516907,
		tracked = false,
		block = @Composable { rowScope: RowScope ->
			Text(text = stringResource(R.string.color_editor_preview))
		}
	) as Function3<RowScope, Composer, Int, Unit>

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
	) as Function3<RowScope, Composer, Int, Unit>
}
