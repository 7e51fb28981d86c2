package ca.evletia.roadtripradar.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.GpsNotFixed
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.SignalWifiStatusbarConnectedNoInternet4
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.model.NetworkStatus
import ca.evletia.roadtripradar.model.NetworkTransport
import ca.evletia.roadtripradar.ui.tutorial.tutorialAnchor

/**
 * Network icon of the top row. A network that is up but not validated (captive portal, no
 * internet) gets its own icon, since radar and places fail on it just as with no network.
 */
@Composable
fun NetworkStatusIcon(status: NetworkStatus, opacity: Float) {
    val (icon, description) = when {
        !status.connected -> Icons.Filled.WifiOff to R.string.cd_no_network
        status.validated && status.transport == NetworkTransport.WIFI -> Icons.Filled.Wifi to R.string.cd_wifi
        status.validated && status.transport == NetworkTransport.CELLULAR ->
            Icons.Filled.SignalCellularAlt to R.string.cd_cellular
        else -> Icons.Filled.SignalWifiStatusbarConnectedNoInternet4 to R.string.cd_unknown_network
    }
    StatusIcon(icon, description, MaterialTheme.colorScheme.onSurface, opacity, "network")
}

/** GPS icon of the top row: filled once the fix is accurate enough to trust, hollow while waiting. */
@Composable
fun GpsStatusIcon(hasGpsFix: Boolean, opacity: Float) {
    if (hasGpsFix) StatusIcon(Icons.Filled.GpsFixed, R.string.cd_gps_fix_acquired, MaterialTheme.colorScheme.primary, opacity, "gps")
    else StatusIcon(Icons.Filled.GpsNotFixed, R.string.cd_waiting_gps_fix, MaterialTheme.colorScheme.onSurfaceVariant, opacity, "gps")
}

/** A status glyph on a translucent disc, so it reads on light and dark maps alike. */
@Composable
private fun StatusIcon(icon: ImageVector, @StringRes description: Int, tint: Color, opacity: Float, anchor: String) {
    Icon(
        icon,
        contentDescription = stringResource(description),
        tint = tint,
        modifier = Modifier
            .tutorialAnchor(anchor)
            .alpha(opacity)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f), CircleShape)
            .padding(6.dp)
            .size(28.dp),
    )
}

/** Pill that reloads the place cells that failed; absent while none did. */
@Composable
fun RetryFailedButton(hasFailed: Boolean, onRetry: () -> Unit, fabScale: Float) {
    if (!hasFailed) return
    Pill(
        icon = Icons.Filled.Refresh,
        text = R.string.fab_retry_failed,
        onClick = onRetry,
        fabScale = fabScale,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    )
}

/**
 * Pill that brings back camera tracking after a gesture stopped it. Without a location there is
 * nothing to follow, so it stays hidden.
 */
@Composable
fun RecenterTextButton(hasLocation: Boolean, isTracking: Boolean, onClick: () -> Unit, fabScale: Float) {
    if (!hasLocation || isTracking) return
    Pill(
        icon = Icons.Filled.MyLocation,
        text = R.string.fab_recenter,
        onClick = onClick,
        fabScale = fabScale,
        modifier = Modifier.tutorialAnchor("recenter"),
    )
}

@Composable
private fun Pill(
    icon: ImageVector,
    @StringRes text: Int,
    onClick: () -> Unit,
    fabScale: Float,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = colors,
        contentPadding = PaddingValues(horizontal = 16.dp * fabScale, vertical = 8.dp * fabScale),
    ) {
        // The text names the action, so the icon needs no description of its own.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp * fabScale))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(text), fontSize = 14.sp * fabScale)
    }
}

/** Left side column (weather timeline), items aligned to the start edge. */
@Composable
fun LeftContent(arrangement: Arrangement.Vertical, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier, verticalArrangement = arrangement, horizontalAlignment = Alignment.Start, content = content)
}

/** Right side column (wind card, legend), items aligned to the end edge. */
@Composable
fun RightContent(arrangement: Arrangement.Vertical, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier, verticalArrangement = arrangement, horizontalAlignment = Alignment.End, content = content)
}

/**
 * Bottom bar: zoom on the left, stops and menu in the middle, radar playback on the right while
 * the radar is on. Portrait stacks each side pair and puts the recenter pill above the menu, so the
 * bar fits a narrow phone; landscape, short on height, lays everything in one row.
 */
@Composable
fun BottomContent(
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    isWeatherPlaying: Boolean,
    weatherActive: Boolean,
    onPlayPause: () -> Unit,
    onStopWeather: () -> Unit,
    onOpenMenu: () -> Unit,
    recenterPill: @Composable () -> Unit,
    isLandscape: Boolean,
    fabScale: Float,
    onNextWaypoint: () -> Unit,
    onPreviousWaypoint: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val side = 48.dp * fabScale
    val gap = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
    Row(modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.Bottom) {
        // ── Zoom ──
        Box(Modifier.weight(1f)) {
            // One anchor for the pair: the tour's zoom-in and zoom-out steps both point at it.
            SidePair(vertical = !isLandscape, anchor = "zoom") {
                RoundButton(Icons.Filled.Add, R.string.cd_zoom_in, onZoomIn, side)
                RoundButton(Icons.Filled.Remove, R.string.cd_zoom_out, onZoomOut, side)
            }
        }
        // ── Recenter, stops and menu ──
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!isLandscape) recenterPill()
            Row(horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
                if (isLandscape) recenterPill()
                RoundButton(Icons.AutoMirrored.Filled.KeyboardArrowLeft, R.string.cd_prev_waypoint, onPreviousWaypoint, 40.dp * fabScale)
                RoundButton(Icons.Filled.Menu, R.string.cd_quick_actions, onOpenMenu, 56.dp * fabScale, "menu")
                RoundButton(Icons.AutoMirrored.Filled.KeyboardArrowRight, R.string.cd_next_waypoint, onNextWaypoint, 40.dp * fabScale)
            }
        }
        // ── Radar playback ──
        Box(Modifier.weight(1f), contentAlignment = Alignment.BottomEnd) {
            if (weatherActive) {
                SidePair(vertical = !isLandscape, anchor = "weather") {
                    if (isWeatherPlaying) RoundButton(Icons.Filled.Pause, R.string.cd_weather_pause, onPlayPause, side)
                    else RoundButton(Icons.Filled.PlayArrow, R.string.cd_weather_play, onPlayPause, side)
                    RoundButton(Icons.Filled.CloudOff, R.string.cd_weather_off, onStopWeather, side)
                }
            }
        }
    }
}

@Composable
private fun SidePair(vertical: Boolean, anchor: String, content: @Composable () -> Unit) {
    val gap = Arrangement.spacedBy(8.dp)
    if (vertical) Column(Modifier.tutorialAnchor(anchor), verticalArrangement = gap) { content() }
    else Row(Modifier.tutorialAnchor(anchor), horizontalArrangement = gap) { content() }
}

@Composable
private fun RoundButton(icon: ImageVector, @StringRes description: Int, onClick: () -> Unit, size: Dp, anchor: String? = null) {
    FloatingActionButton(
        onClick = onClick,
        modifier = (if (anchor != null) Modifier.tutorialAnchor(anchor) else Modifier).size(size),
        shape = CircleShape,
    ) {
        Icon(icon, contentDescription = stringResource(description), modifier = Modifier.size(size / 2))
    }
}
