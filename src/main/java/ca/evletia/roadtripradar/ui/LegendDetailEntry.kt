/*
 * One detailed legend row: category and label string resource IDs, dBZ and mm-per-hour values kept
 * as text, and a color.
 */
package ca.evletia.roadtripradar.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

internal data class LegendDetailEntry(
    @param:StringRes val category: Int,
    @param:StringRes val label: Int,
    val dbz: String,
    val mmPerHour: String,
    val color: Color,
)
