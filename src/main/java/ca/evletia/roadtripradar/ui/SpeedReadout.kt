package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.evletia.roadtripradar.R

/**
 * Live speed readout: a bold speed number (km/h or mph, never below zero) over a smaller unit
 * label, with the number sized by [speedSize].
 */
@Composable
fun SpeedReadout(speedMps: Double, useMetric: Boolean, speedSize: Float, modifier: Modifier = Modifier) {
    // Converts m/s with 3.6 for km/h or 2.23694 for mph, and toInt truncates toward zero. For
    // example, 13.4 m/s gives 48.24, shown as 48 km/h.
    val speed = (if (useMetric) speedMps * 3.6 else speedMps * 2.23694).toInt()
    val unit = stringResource(if (useMetric) R.string.speed_unit_kmh else R.string.speed_unit_mph)
    Column(
        modifier = modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Negative input is clamped here, so a reading such as -0.5 m/s shows 0 rather than a
        // minus sign.
        Text(
            speed.coerceAtLeast(0).toString(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = speedSize.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = speedSize.sp,
        )
        // Unit label at a third of the number's size, beneath it.
        val unitSp = speedSize / 3f
        Text(
            unit,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = unitSp.sp, textAlign = TextAlign.Center, lineHeight = unitSp.sp,
        )
    }
}
