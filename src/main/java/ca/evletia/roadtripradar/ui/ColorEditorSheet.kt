package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.ColorCategory
import ca.evletia.roadtripradar.data.parseHexColor
import ca.evletia.roadtripradar.model.MapStyle
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.ui.ComposableSingletonsColorEditorSheet as Labels

/** Bottom sheet editing the custom theme [style] a colour group at a time; Preview stores edits to show them. */
@Composable
fun ColorEditorSheet(style: MapStyle, vm: MapViewModel, currentStyle: MapStyle, onStyleChange: (MapStyle) -> Unit, onClose: () -> Unit) {
    val repo = vm.customThemeRepo
    // What Cancel and Reset go back to; null until a theme exists.
    var original by remember(style) { mutableStateOf(repo.readThemeJson(style)) }
    val base = original ?: return ColorEditorSheetDialogLambda(
        style = style,
        model = vm,
        onSelected = { vm.createCustomThemeFrom(MapStyle.valueOf(it), style) { s -> onStyleChange(s); original = repo.readThemeJson(style) } },
        onDismiss = onClose,
        name = stringResource(style.displayNameRes),
    )()
    val colors = remember(base) { repo.colorsOf(base) }
    val edits = remember(base) { mutableStateMapOf<ColorCategory, String>().apply { putAll(colors) } }
    var previewed by remember { mutableStateOf(false) }
    val valid = edits.values.all { parseHexColor(it) != null }
    fun save(close: Boolean) {
        vm.storeCustomTheme(style, repo.recolored(base, edits))
        if (currentStyle != style) onStyleChange(style)
        if (close) onClose() else previewed = true
    }
    fun restore() {
        if (previewed) vm.storeCustomTheme(style, base)
        previewed = false
    }

    ModalBottomSheet(onDismissRequest = { restore(); onClose() }) {
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            Text(stringResource(R.string.color_editor_edit_colors), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(style.displayNameRes), color = MaterialTheme.colorScheme.onSurfaceVariant)

            // ── Colour rows ──
            LazyColumn(Modifier.weight(1f, fill = false)) {
                items(colors.keys.toList()) { category ->
                    val hex = edits[category].orEmpty()
                    val color = parseHexColor(hex)
                    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(36.dp).background(color?.let { Color(it) } ?: Color.Transparent, CircleShape)
                            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape))
                        OutlinedTextField(
                            value = hex,
                            onValueChange = { edits[category] = it.trim() },
                            modifier = Modifier.padding(start = 12.dp).weight(1f),
                            label = { Text(stringResource(category.labelRes)) },
                            placeholder = Labels.hexPlaceholder,
                            isError = color == null,
                            singleLine = true,
                        )
                    }
                }
            }

            // ── Buttons ──
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                TextButton(onClick = { restore(); edits.putAll(colors) }, content = Labels.resetLabel)
                TextButton(onClick = { restore(); onClose() }, content = Labels.cancelLabel)
                OutlinedButton(onClick = { save(close = false) }, enabled = valid, content = Labels.previewLabel)
                Button(onClick = { save(close = true) }, enabled = valid, content = Labels.saveLabel)
            }
        }
    }
}
