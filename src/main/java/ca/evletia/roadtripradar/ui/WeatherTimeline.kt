/*
 * Draws a radar frame timeline with one tick per frame time and the first and last times as
 * labels. By default the ticks form a column between the two labels. When horizontal is true, the
 * ticks are split over two scrollable rows, with both labels in a row below them. WeatherTimeline
 * decides which frame indices go where, and TimelineMarker draws each tick using only its index,
 * the frame count and the current index.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Timeline showing radar frame times as a ruler of ticks.
 * Ticks are labelled with the oldest and the newest frame time.
 * The current frame is highlighted in the primary color.
 */
@Composable
fun WeatherTimeline(
    frameTimes: List<Long>,
    currentFrameIndex: Int,
    horizontal: Boolean = false,
    modifier: Modifier = Modifier
) {
    // With no frames nothing is drawn, which also keeps first() and last() below from throwing.
    if (frameTimes.isEmpty()) return

    // The formatter is remembered so it is built once and kept across recompositions; it formats
    // in the device's default time zone.
    val timeFormat = remember { SimpleDateFormat("H:mm", Locale.getDefault()) }

    // Frame times are in seconds
    val firstLabel = timeFormat.format(Date(frameTimes.first() * 1000))
    // The labels come from the list's first and last entries, so which end is oldest depends on
    // the order the caller passes.
    val lastLabel = timeFormat.format(Date(frameTimes.last() * 1000))

    Column(
        modifier = modifier
            .background(
                MaterialTheme.colorScheme.surface.copy(alpha = 0.7f),
                RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (horizontal) {
            // Horizontal layout: ticks split over two scrollable rows
            val midPoint = (frameTimes.size + 1) / 2
            // midPoint rounds up, so the first row gets any odd tick: 7 frames give rows 0..3 and
            // 4..6, and 1 frame gives midPoint 1.
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                for (row in 0 until 2) {
                    val start = if (row == 0) 0 else midPoint
                    val end = if (row == 0) midPoint else frameTimes.size
                    // Skips a row that would be empty, as the second row is with a single frame
                    // (start 1, end 1).
                    if (start < end) {
                        // Each row creates its own scroll state, so the two rows scroll
                        // independently.
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            for (i in start until end) {
                                // The index into the whole list is passed, not the position within
                                // the row, so major ticks and the highlight match the full frame
                                // list.
                                TimelineMarker(currentFrameIndex, frameTimes.size, i)
                            }
                        }
                    }
                }
                // The two labels sit under both tick rows, pushed to opposite ends.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        firstLabel,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = OverlayTypography.timelineLegendLabelFontSize,
                        lineHeight = OverlayTypography.timelineLegendLabelLineHeight
                    )
                    Text(
                        lastLabel,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = OverlayTypography.timelineLegendLabelFontSize,
                        lineHeight = OverlayTypography.timelineLegendLabelLineHeight
                    )
                }
            }
        } else {
            // Vertical layout
            Text(
                firstLabel,
                modifier = Modifier.padding(bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = OverlayTypography.timelineLegendLabelFontSize,
                lineHeight = OverlayTypography.timelineLegendLabelLineHeight
            )

            // Even ticks — no text, just lines
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The weighted column takes the height left between the two labels and spaces all
                // ticks evenly over it.
                for (i in frameTimes.indices) {
                    TimelineMarker(currentFrameIndex, frameTimes.size, i)
                }
            }

            Text(
                lastLabel,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = OverlayTypography.timelineLegendLabelFontSize,
                lineHeight = OverlayTypography.timelineLegendLabelLineHeight
            )
        }
    }
}

/**
 * Draws one tick inside a 28dp by 4dp slot, so ticks of different widths stay centred at a fixed
 * pitch.
 */
@Composable
private fun TimelineMarker(currentFrameIndex: Int, frameCount: Int, index: Int) {
    // A currentFrameIndex outside 0 until frameCount highlights no tick.
    val isCurrent = index == currentFrameIndex
    // Every third tick, counted back from the newest frame, is a major tick
    val isMajor = (frameCount - 1 - index) % 3 == 0
    // With 10 frames, indices 9, 6, 3 and 0 are major. If the current index is 6, that tick is
    // 22dp wide; if it is 5, it is 14dp. Other major ticks are 16dp and minor ones 8dp.
    val width = when {
        isCurrent && isMajor -> 22.dp
        isCurrent -> 14.dp
        isMajor -> 16.dp
        else -> 8.dp
    }
    // Wrap in a fixed‑width Box so that wider ticks
    // (current, major) don't shift the layout.
    Box(
        modifier = Modifier
            .padding(2.dp)
            .width(28.dp)
            .height(4.dp),
        contentAlignment = Alignment.Center
    ) {
        // Only the current tick uses the primary color, and it is also drawn 4dp tall instead of
        // 2dp.
        val color = if (isCurrent) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
        }
        Box(
            modifier = Modifier
                .width(width)
                .height(if (isCurrent) 4.dp else 2.dp)
                .background(color, RoundedCornerShape(1.dp))
        )
    }
}
