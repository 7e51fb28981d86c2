/*
 * Draws a semi-transparent card with an arrow pointing at a target, the target's formatted
 * distance, and optionally its name and a stop count. The arrow's rotation is the target bearing
 * minus the camera bearing, so it stays correct as the map turns. For example, a target at 90°
 * with the camera at 30° turns the icon 60° clockwise. The single navWidgetSize value scales the
 * icon, all font sizes and the name's width together. Below 50, only the arrow and the distance
 * are shown.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.model.formatDistanceLabel
import org.maplibre.spatialk.units.Length

/**
 * Navigation widget showing direction arrow + distance to target.
 * Arrow uses relative transform, no raw degrees displayed.
 */
@Composable
fun NavWidget(
    poiDistance: Length,
    poiBearingDeg: Double,
    cameraBearing: Double,
    navWidgetSize: Float,
    poiName: String?,
    useMetric: Boolean,
    stopCount: Int? = null,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // Relative bearing of the target as seen from the current camera orientation
    val arrowRotation = (poiBearingDeg - cameraBearing).toFloat()
    // Font sizes are fixed fractions of navWidgetSize. At 40 they come to 14sp, 10sp and 8sp; at
    // 60 they come to 21sp, 15sp and 12sp.
    val labelFontSize = (navWidgetSize * 0.35f).sp
    val nameFontSize = (navWidgetSize * 0.25f).sp
    val stopFontSize = (navWidgetSize * 0.2f).sp

    // Click handling is added only when onClick is given. Because it comes before padding, the
    // padded margin also responds to taps.
    Column(
        modifier = modifier
            .background(
                MaterialTheme.colorScheme.surface.copy(alpha = 0.7f),
                RoundedCornerShape(8.dp)
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Arrow pointing in relative direction
        Icon(
            Icons.Default.Navigation,
            contentDescription = stringResource(R.string.cd_direction_to_target),
            modifier = Modifier
                .size(navWidgetSize.dp)
                .rotate(arrowRotation),
            tint = MaterialTheme.colorScheme.primary
        )
        // Distance
        Text(
            text = formatDistanceLabel(poiDistance, useMetric),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = labelFontSize
        )
        // Name (if large enough)
        if (navWidgetSize >= 50 && poiName != null) {
            // The name's width is capped at 2.5 times navWidgetSize in dp (150dp at size 60), and
            // it is held to one ellipsized line so a long name cannot widen the card.
            Text(
                poiName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = nameFontSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = (navWidgetSize * 2.5f).dp)
            )
        }
        // Stop count (if large enough and route active)
        if (navWidgetSize >= 50 && stopCount != null && stopCount > 0) {
            // A null or zero stopCount hides this line. Otherwise stopCount is passed as the
            // format argument of the string resource.
            Text(
                text = stringResource(R.string.route_stop_count_plural, stopCount),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = stopFontSize
            )
        }
    }
}
