/*
 * Pairs a Compose color with the string resource ID of its legend label.
 */
package ca.evletia.roadtripradar.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

internal data class LegendEntry(
    val color: Color,
    @param:StringRes val labelRes: Int,
)
