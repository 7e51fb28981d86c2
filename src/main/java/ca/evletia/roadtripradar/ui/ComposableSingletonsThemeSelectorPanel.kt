/*
 * Keeps fixed composable content lambdas as properties of one singleton object, so each lambda is
 * created once and the same instance can be passed to button and icon slots. String resources are
 * resolved only when a lambda runs during composition.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.R

/**
 * Cached Composable lambdas for the theme selector panel's button contents, icons and supporting text.
 */
object ComposableSingletonsThemeSelectorPanel {
    /**
     * The RowScope receiver fits a button's content slot: an 18dp icon, then a 4dp spacer, then
     * the label. The icon's content description is null because the label text names the action.
     */
    internal val filledTonalButtonCloseLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Close, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.action_close))
    }
    /**
     * With no receiver, this fits a plain composable slot, such as a dialog's text area.
     */
    internal val themeInvalidFileLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.theme_invalid_file))
    }
    internal val textButtonOkLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_ok))
    }
    /**
     * Uses the same icon, spacer and label layout as the close button.
     */
    internal val textButtonCustomizeMaputnikLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.OpenInBrowser, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.theme_customize_maputnik))
    }
    /**
     * Unlike the button lambdas, the icon lambdas from here on have no text beside them, so each
     * icon carries its own content description.
     */
    internal val editIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.cd_edit_colors))
    }
    internal val saveIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Save, contentDescription = stringResource(R.string.cd_save_json_downloads))
    }
    internal val openMaputnikIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.OpenInBrowser, contentDescription = stringResource(R.string.cd_open_maputnik))
    }
    internal val shareIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = stringResource(R.string.action_share))
    }
    /**
     * The tint reads the error color of the current MaterialTheme when it is composed.
     */
    internal val deleteIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.cd_delete_custom_theme), tint = MaterialTheme.colorScheme.error)
    }
}
