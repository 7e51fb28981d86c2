package ca.evletia.roadtripradar.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.model.formatDistanceLabel
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import org.maplibre.spatialk.geojson.Position
import org.maplibre.spatialk.turf.measurement.distance

/**
 * The popup of a place: a dropped pin, a search result, a nearby place or a route stop. It shows
 * the title, the address found by reverse lookup and the distance from the driver, with the route
 * actions the route's state allows and the place's own actions (centre, share).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TappedPoiPopup(vm: MapViewModel, onFlyToPosition: (Position) -> Unit) {
    val poi = vm.tappedPoi ?: return
    val context = LocalContext.current
    val stop = vm.popupWaypoint
    val title = when {
        vm.tappedPoiOrigin == MapViewModel.TappedPoiOrigin.LongPress -> stringResource(R.string.dropped_pin_title)
        stop != null -> waypointDisplayLabel(stop, vm.waypoints.indexOf(stop))
        else -> poi.name
    }
    // Each new place starts a new lookup; the view model keeps the answer.
    LaunchedEffect(poi.position) { vm.lookUpTappedPoiAddress() }
    val address = vm.tappedPoiAddress
    val distance = vm.userPositionForSearch?.let {
        formatDistanceLabel(distance(it, poi.position), vm.useMetric)
    }

    ModalBottomSheet(
        onDismissRequest = { vm.dismissTappedPoi() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // ── Place ─────────────────────────────────────────────
            Text(title, style = MaterialTheme.typography.titleLarge)
            val shownAddress = address
            when {
                shownAddress == null -> Text(
                    stringResource(R.string.address_loading),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                shownAddress.isNotBlank() -> Text(shownAddress, style = MaterialTheme.typography.bodyMedium)
            }
            distance?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // ── Route actions ─────────────────────────────────────
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                vm.popupRouteActions().forEach { action ->
                    FilledTonalButton(onClick = { vm.runRouteAction(action) }) {
                        Text(stringResource(action.label))
                    }
                }
            }

            // ── Place actions ─────────────────────────────────────
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = { onFlyToPosition(poi.position) }) {
                    Text(stringResource(R.string.action_center_on_map))
                }
                val shareLabel = stringResource(R.string.action_share)
                OutlinedButton(onClick = {
                    val geo = "geo:${poi.position.latitude},${poi.position.longitude}" +
                        "?q=${poi.position.latitude},${poi.position.longitude}"
                    val text = listOfNotNull(title, address?.takeIf { it.isNotBlank() }, geo).joinToString("\n")
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    context.startActivity(Intent.createChooser(send, shareLabel))
                }) {
                    Text(shareLabel)
                }
            }
        }
    }
}
