package ca.evletia.roadtripradar.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.viewmodel.MapViewModel

/**
 * The terms of use over the map, shown until the current terms version is accepted (or when
 * reopened from Help). Accept is enabled once the text has been scrolled to its end; declining
 * closes the app, which can't be used without the terms.
 */
@Composable
fun TermsOverlay(viewModel: MapViewModel) {
    if (!viewModel.showTerms) return
    val activity = LocalContext.current as? Activity
    val scroll = rememberScrollState()
    // The scrim takes every tap, so the map below can't be used before the terms are answered.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
            .safeDrawingPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Card {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f, fill = false).verticalScroll(scroll)) {
                    Text(stringResource(R.string.help_terms), style = MaterialTheme.typography.headlineSmall)
                }
                Text(
                    stringResource(R.string.terms_scroll_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
                    OutlinedButton(onClick = { activity?.finish() }) { Text(stringResource(R.string.action_decline)) }
                    Button(onClick = { viewModel.acceptTerms() }, enabled = !scroll.canScrollForward) {
                        Text(stringResource(R.string.action_accept))
                    }
                }
            }
        }
    }
}
