package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.model.POI_CATEGORIES
import ca.evletia.roadtripradar.viewmodel.MapViewModel

/** A whole-row toggle: a checkbox then [content], or [content] then a switch. */
@Composable
internal fun CheckRow(checked: Boolean, onChange: (Boolean) -> Unit, switch: Boolean = false, content: @Composable RowScope.() -> Unit) =
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = if (switch) Role.Switch else Role.Checkbox, onValueChange = onChange),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (switch) { content(); Switch(checked, null) } else { Checkbox(checked, null); content() }
    }

/** Nearby places: categories, load on launch, the count shown, clear and load the view. */
@Composable
fun PoiCategoryPicker(vm: MapViewModel) {
    if (!vm.showPoiCategoryPicker) return
    val close = { vm.showPoiCategoryPicker = false }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(stringResource(R.string.action_nearby_places)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(POI_CATEGORIES) { c ->
                        CheckRow(c.query in vm.enabledPoiCategories, { vm.togglePoiCategory(c.query) }) {
                            Icon(poiIconVector(c.iconName), null, tint = MaterialTheme.colorScheme.primary)
                            Text(stringResource(c.labelRes))
                        }
                    }
                }
                HorizontalDivider()
                CheckRow(vm.autostartPoiLoadingOnLaunch, { vm.autostartPoiLoadingOnLaunch = it }, switch = true) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.poi_autoload_title))
                        Text(stringResource(R.string.poi_autoload_description), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Text(stringResource(R.string.poi_count, vm.nearbyPois.size))
            }
        },
        confirmButton = {
            Button(onClick = { vm.loadVisibleArea(); close() }, enabled = vm.enabledPoiCategories.isNotEmpty()) {
                Text(stringResource(R.string.action_search_visible_area))
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = vm::clearPlaces) { Text(stringResource(R.string.action_clear_places)) }
                TextButton(onClick = close) { Text(stringResource(R.string.action_close)) }
            }
        },
    )
}
