/*
 * Draws one entry of a lazy list of map styles as a built-in theme card. The entry looks up its
 * style by index, resolves the swatch colour from the custom light and dark swatches and the view
 * model, and marks the card selected when the style equals currentStyle.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ca.evletia.roadtripradar.model.MapStyle
import ca.evletia.roadtripradar.viewmodel.MapViewModel

class ThemeSelectorItemContent(
    private val items: List<MapStyle>,
    private val currentStyle: MapStyle,
    private val onStyleChange: (MapStyle) -> Unit,
    private val customLightSwatch: Long,
    private val customDarkSwatch: Long,
    private val vm: MapViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            // i must lie within 0 until items.size, or this lookup throws.
            val style = items[i]
            val swatch = resolvedSwatchColor(customLightSwatch, customDarkSwatch, vm, style)
            BuiltInThemeCard(
                style = style,
                swatch = swatch,
                selected = currentStyle == style,
                onClick = remember(onStyleChange, style) { { onStyleChange(style) } },
            )
        }
}
