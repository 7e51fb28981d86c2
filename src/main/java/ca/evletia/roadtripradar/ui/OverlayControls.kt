package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons.AutoMirrored
import androidx.compose.material.icons.Icons.Filled
import androidx.compose.material.icons.automirrored.filled.*
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.*
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.*
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.model.NetworkStatus
import ca.evletia.roadtripradar.model.NetworkTransport.*
import ca.evletia.roadtripradar.ui.tutorial.tutorialAnchor

/** Network icon of the top row; no internet (captive portal) has its own, as radar and places fail on it. */
@Composable
fun NetworkStatusIcon(status: NetworkStatus, opacity: Float) {
    val (icon, description) = when (status.transport.takeIf { status.validated }) {
        WIFI -> Filled.Wifi to R.string.cd_wifi
        CELLULAR -> Filled.SignalCellularAlt to R.string.cd_cellular
        else -> if (!status.connected) Filled.WifiOff to R.string.cd_no_network
        else Filled.SignalWifiStatusbarConnectedNoInternet4 to R.string.cd_unknown_network
    }
    StatusIcon(icon, description, MaterialTheme.colorScheme.onSurface, opacity)
}

/** GPS icon of the top row: filled once the fix is trusted, hollow while waiting. */
@Composable
fun GpsStatusIcon(hasGpsFix: Boolean, opacity: Float) = with(MaterialTheme.colorScheme) {
    if (hasGpsFix) StatusIcon(Filled.GpsFixed, R.string.cd_gps_fix_acquired, primary, opacity)
    else StatusIcon(Filled.GpsNotFixed, R.string.cd_waiting_gps_fix, onSurfaceVariant, opacity)
}

/** A status glyph on a translucent disc, so it reads on light and dark maps alike. */
@Composable
private fun StatusIcon(icon: ImageVector, description: Int, tint: Color, opacity: Float) = Icon(
    icon, stringResource(description), tint = tint,
    modifier = Modifier.alpha(opacity).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f), CircleShape)
        .padding(6.dp).size(28.dp),
)

/** Pill that reloads the failed place cells; absent while none failed. */
@Composable
fun RetryFailedButton(hasFailed: Boolean, onRetry: () -> Unit, fabScale: Float) {
    if (hasFailed) Pill(Filled.Refresh, R.string.fab_retry_failed, onRetry, fabScale, with(MaterialTheme.colorScheme) {
        ButtonDefaults.buttonColors(errorContainer, onErrorContainer) })
}

/** Pill that resumes camera tracking after a gesture stopped it; hidden without a location. */
@Composable
fun RecenterTextButton(hasLocation: Boolean, isTracking: Boolean, onClick: () -> Unit, fabScale: Float) {
    if (hasLocation && !isTracking) Pill(Filled.MyLocation, R.string.fab_recenter, onClick, fabScale)
}

@Composable
private fun Pill(icon: ImageVector, text: Int, onClick: () -> Unit, scale: Float, colors: ButtonColors = ButtonDefaults.buttonColors()) =
    Button(onClick, colors = colors, contentPadding = PaddingValues(16.dp * scale, 8.dp * scale)) {
        // The text names the action; the icon needs no description.
        Icon(icon, null, Modifier.size(18.dp * scale))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(text), fontSize = 14.sp * scale)
    }

/** Left side column (weather timeline). */
@Composable
fun LeftContent(arrangement: Arrangement.Vertical, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(modifier, arrangement, Alignment.Start, content)

/** Right side column (wind card, legend). */
@Composable
fun RightContent(arrangement: Arrangement.Vertical, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(modifier, arrangement, Alignment.End, content)

/** Bottom bar: zoom, stops and menu, radar playback. Portrait stacks pairs to fit a narrow phone; landscape is one row. */
@Composable
fun BottomContent(
    onZoomIn: () -> Unit, onZoomOut: () -> Unit, isWeatherPlaying: Boolean, weatherActive: Boolean, onPlayPause: () -> Unit,
    onStopWeather: () -> Unit, onOpenMenu: () -> Unit, recenterPill: @Composable () -> Unit, isLandscape: Boolean,
    fabScale: Float, onNextWaypoint: () -> Unit, onPreviousWaypoint: () -> Unit, modifier: Modifier = Modifier,
) {
    val gap = Arrangement.spacedBy(8.dp)
    @Composable fun Fab(icon: ImageVector, cd: Int, onClick: () -> Unit, size: Int = 48, m: Modifier = Modifier) =
        FloatingActionButton(onClick, m.size(size.dp * fabScale), shape = CircleShape) {
            Icon(icon, stringResource(cd), Modifier.size(size.dp * fabScale / 2))
        }
    @Composable fun SidePair(anchor: String, content: @Composable () -> Unit) = Modifier.tutorialAnchor(anchor).let {
        if (isLandscape) Row(it, gap) { content() } else Column(it, gap) { content() }
    }
    Row(modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.Bottom) {
        // ── Zoom (one anchor for the tour's zoom-in and zoom-out steps) ──
        Box(Modifier.weight(1f)) {
            SidePair("zoom") {
                Fab(Filled.Add, R.string.cd_zoom_in, onZoomIn)
                Fab(Filled.Remove, R.string.cd_zoom_out, onZoomOut)
            }
        }
        // ── Recenter, stops and menu ──
        Column(verticalArrangement = gap, horizontalAlignment = Alignment.CenterHorizontally) {
            if (!isLandscape) recenterPill()
            Row(horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
                if (isLandscape) recenterPill()
                Fab(AutoMirrored.Filled.KeyboardArrowLeft, R.string.cd_prev_waypoint, onPreviousWaypoint, 40)
                Fab(Filled.Menu, R.string.cd_quick_actions, onOpenMenu, 56, Modifier.tutorialAnchor("menu"))
                Fab(AutoMirrored.Filled.KeyboardArrowRight, R.string.cd_next_waypoint, onNextWaypoint, 40)
            }
        }
        // ── Radar playback ──
        Box(Modifier.weight(1f), contentAlignment = Alignment.BottomEnd) {
            if (weatherActive) SidePair("weather") {
                if (isWeatherPlaying) Fab(Filled.Pause, R.string.cd_weather_pause, onPlayPause)
                else Fab(Filled.PlayArrow, R.string.cd_weather_play, onPlayPause)
                Fab(Filled.CloudOff, R.string.cd_weather_off, onStopWeather)
            }
        }
    }
}
