package ca.evletia.roadtripradar.ui

import android.app.Activity
import androidx.compose.foundation.*
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.viewmodel.MapViewModel

/**
 * The terms over the map until their current version is accepted (or when reopened from Help). Accept
 * is enabled once the text is scrolled to its end; declining closes the app, unusable without the terms.
 */
@Composable
fun TermsOverlay(viewModel: MapViewModel) {
    if (!viewModel.showTerms) return
    val activity = LocalContext.current as? Activity
    val scroll = rememberScrollState()
    // The scrim takes every tap, so the map below can't be used before the terms are answered.
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f))
            .clickable(remember { MutableInteractionSource() }, null) { }.safeDrawingPadding().padding(24.dp),
        Alignment.Center,
    ) {
        Card {
            Column(Modifier.padding(20.dp), Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.help_terms), Modifier.weight(1f, fill = false).verticalScroll(scroll),
                    style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.terms_scroll_hint), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                Row(Modifier.align(Alignment.End), Arrangement.spacedBy(12.dp)) {
                    OutlinedButton({ activity?.finish() }) { Text(stringResource(R.string.action_decline)) }
                    Button({ viewModel.acceptTerms() }, enabled = !scroll.canScrollForward) { Text(stringResource(R.string.action_accept)) }
                }
            }
        }
    }
}
