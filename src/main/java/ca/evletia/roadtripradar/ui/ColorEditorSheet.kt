package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import ca.evletia.roadtripradar.ui.`ComposableSingletons$ColorEditorSheetKt` as Labels

/**
 * Bottom sheet that edits the custom theme [style] one colour group at a time. Preview stores the
 * edits so the map shows them, Cancel and Reset put back the theme as it was when the sheet
 * opened, Save keeps them. With no theme stored yet it first offers to create one from a built-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColorEditorSheet(
    style: MapStyle,
    vm: MapViewModel,
    currentStyle: MapStyle,
    onStyleChange: (MapStyle) -> Unit,
    onClose: () -> Unit,
) {
    val repo = vm.customThemeRepo
    var original by remember(style) { mutableStateOf(repo.readThemeJson(style)) }
    val base = original
    if (base == null) {
        ColorEditorSheetDialogLambda(
            style = style,
            model = vm,
            onSelected = { chosen ->
                vm.createCustomThemeFrom(MapStyle.valueOf(chosen), style) { created ->
                    onStyleChange(created)
                    original = repo.readThemeJson(style)
                }
            },
            onDismiss = onClose,
            name = stringResource(style.displayNameRes),
        )()
        return
    }
    val originalColors = remember(base) { repo.colorsOf(base) }
    val edits = remember(base) { mutableStateMapOf<ColorCategory, String>().apply { putAll(originalColors) } }
    var previewed by remember { mutableStateOf(false) }
    val valid = edits.values.all { parseHexColor(it) != null }
    fun store(json: String) {
        vm.storeCustomTheme(style, json)
        if (currentStyle != style) onStyleChange(style)
    }
    fun restore() {
        if (previewed) vm.storeCustomTheme(style, base)
        previewed = false
    }

    ModalBottomSheet(onDismissRequest = { restore(); onClose() }) {
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            // ── Title ─────────────────────────────────────────────
            Text(stringResource(R.string.color_editor_edit_colors), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(style.displayNameRes), color = MaterialTheme.colorScheme.onSurfaceVariant)

            // ── One row per colour group: preview swatch and hex ──
            LazyColumn(Modifier.weight(1f, fill = false)) {
                items(originalColors.keys.toList()) { category ->
                    val hex = edits[category].orEmpty()
                    val color = parseHexColor(hex)
                    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(36.dp)
                                .background(color?.let { Color(it) } ?: Color.Transparent, CircleShape)
                                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
                        )
                        OutlinedTextField(
                            value = hex,
                            onValueChange = { edits[category] = it.trim() },
                            modifier = Modifier.padding(start = 12.dp).weight(1f),
                            label = { Text(stringResource(category.labelRes)) },
                            placeholder = Labels.`lambda$947777234` as @Composable () -> Unit,
                            isError = color == null,
                            singleLine = true,
                        )
                    }
                }
            }

            // ── Buttons ───────────────────────────────────────────
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                TextButton(onClick = { restore(); edits.putAll(originalColors) }, content = Labels.`lambda$732740317`)
                TextButton(onClick = { restore(); onClose() }, content = Labels.`lambda$1155781370`)
                OutlinedButton(
                    onClick = { store(repo.recolored(base, edits)); previewed = true },
                    enabled = valid,
                    content = Labels.`lambda$_1015516907`,
                )
                Button(
                    onClick = { store(repo.recolored(base, edits)); onClose() },
                    enabled = valid,
                    content = Labels.`lambda$2061665040`,
                )
            }
        }
    }
}
