package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.model.POI_CATEGORIES
import ca.evletia.roadtripradar.viewmodel.MapViewModel

/**
 * The nearby-places dialog: one checkbox per category, the load-on-launch setting, the number of
 * places shown, and the actions to clear them or load the visible area.
 */
@Composable
fun PoiCategoryPicker(vm: MapViewModel) {
    if (!vm.showPoiCategoryPicker) return
    AlertDialog(
        onDismissRequest = { vm.closePoiCategoryPicker() },
        title = { Text(stringResource(R.string.action_nearby_places)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // ── Categories ──
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(POI_CATEGORIES, key = { it.query }) { category ->
                        val checked = category.query in vm.enabledPoiCategories
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .toggleable(value = checked, role = Role.Checkbox,
                                    onValueChange = { vm.togglePoiCategory(category.query) }),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Checkbox(checked = checked, onCheckedChange = null)
                            Icon(poiIconVector(category.iconName), contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary)
                            Text(stringResource(category.labelRes))
                        }
                    }
                }
                HorizontalDivider()
                // ── Load on launch ──
                Row(
                    modifier = Modifier.fillMaxWidth().toggleable(value = vm.autostartPoiLoadingOnLaunch,
                        role = Role.Switch, onValueChange = { vm.autostartPoiLoadingOnLaunch = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f).padding(end = 8.dp)) {
                        Text(stringResource(R.string.poi_autoload_title))
                        Text(stringResource(R.string.poi_autoload_description),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Switch(checked = vm.autostartPoiLoadingOnLaunch, onCheckedChange = null)
                }
                Text(stringResource(R.string.poi_count, vm.nearbyPois.size),
                    style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            Button(
                onClick = { vm.loadVisibleArea(); vm.closePoiCategoryPicker() },
                enabled = vm.enabledPoiCategories.isNotEmpty(),
            ) { Text(stringResource(R.string.action_search_visible_area)) }
        },
        dismissButton = {
            Row {
                TextButton(onClick = { vm.clearPlaces() }) { Text(stringResource(R.string.action_clear_places)) }
                TextButton(onClick = { vm.closePoiCategoryPicker() }) { Text(stringResource(R.string.action_close)) }
            }
        },
    )
}
