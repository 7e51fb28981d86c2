/*
 * Holds the fixed font size and line height for timeline legend labels.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.ui.unit.sp

object OverlayTypography {
    val timelineLegendLabelFontSize = 9.sp
    val timelineLegendLabelLineHeight = 10.sp
}
