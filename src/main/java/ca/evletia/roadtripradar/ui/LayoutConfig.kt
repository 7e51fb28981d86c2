package ca.evletia.roadtripradar.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.window.core.layout.WindowSizeClass

/**
 * Spacing and scale of the map overlay for one window size: phones get tight padding and the
 * base sizes, tablets more room and larger widgets and buttons that stay easy to hit.
 */
data class LayoutConfig(
    val edgePadding: Dp,
    val controlSpacing: Dp,
    val widgetScale: Float,
    val fabScale: Float,
) {
    companion object {
        private val Compact = LayoutConfig(edgePadding = 12.dp, controlSpacing = 8.dp, widgetScale = 1f, fabScale = 1f)
        private val Medium = LayoutConfig(edgePadding = 16.dp, controlSpacing = 12.dp, widgetScale = 1.25f, fabScale = 1.15f)
        private val Expanded = LayoutConfig(edgePadding = 24.dp, controlSpacing = 16.dp, widgetScale = 1.5f, fabScale = 1.3f)

        /**
         * Picks the layout by width. A short window (a phone turned sideways) stays compact even
         * when wide, since larger widgets would fill its little height.
         */
        fun fromWindow(windowSizeClass: WindowSizeClass): LayoutConfig = when {
            !windowSizeClass.isHeightAtLeastBreakpoint(WindowSizeClass.HEIGHT_DP_MEDIUM_LOWER_BOUND) -> Compact
            windowSizeClass.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_EXPANDED_LOWER_BOUND) -> Expanded
            windowSizeClass.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND) -> Medium
            else -> Compact
        }
    }
}
