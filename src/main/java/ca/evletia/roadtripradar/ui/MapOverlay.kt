package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import ca.evletia.roadtripradar.ui.tutorial.tutorialAnchor
import ca.evletia.roadtripradar.viewmodel.MapViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.maplibre.compose.camera.CameraState
import org.maplibre.compose.material3.CompassButton
import org.maplibre.spatialk.units.Length

@Composable
fun BoxScope.MapOverlay(
    config: LayoutConfig,
    vm: MapViewModel,
    bearing: Double,
    hasLocation: Boolean,
    hasGpsFix: Boolean,
    speedMps: Double,
    poiInfo: Pair<Length, Double>?,
    cameraState: CameraState,
    scope: CoroutineScope,
    isLandscape: Boolean = false
) {
    // In the header this padding comes after onSizeChanged, so the measured height includes the
    // top and bottom edge padding. That matches the edgePadding * 2 in the fallback.
    val overlayPadding = Modifier.padding(config.edgePadding)
    val density = LocalDensity.current

    // Measured height of the top header block, so the side columns can clear it.
    var topHeaderHeightPx by remember { mutableIntStateOf(0) }
    // Bottom navigation-bar inset.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Scaled once here and reused for both the compass button and the header fallback, so the two
    // stay in step. For example, 48 × 1.5 = 72dp.
    val compassWidgetSize = vm.compassWidgetSize.dp * config.widgetScale
    // Converts with the current density; 0px gives 0dp, which is why headerClearance checks the
    // pixel value rather than this.
    val topHeaderHeightDp = with(density) { topHeaderHeightPx.toDp() }
    // Until the header is measured, assume it is one compass tall.
    val headerFallback = compassWidgetSize + config.edgePadding * 2
    // The measured header height is 0 until the first layout pass, so the fallback stands in until
    // then. For example, a 48dp compass with 16dp edge padding gives 80dp, plus controlSpacing.
    val headerClearance = (if (topHeaderHeightPx > 0) topHeaderHeightDp else headerFallback) + config.controlSpacing
    // Space kept free for the bottom bar: FAB height, nav-bar inset and edge padding.
    val bottomBarReservation = 96.dp * config.fabScale + bottomInset + config.edgePadding * 2

    // Measured height of the weather legend; the timeline on the left matches it.
    var legendHeightPx by remember { mutableIntStateOf(0) }
    // Stays 0dp until the legend has been laid out at least once. The timeline only applies it
    // when the pixel height is positive.
    val legendHeightDp = with(density) { legendHeightPx.toDp() }

    // Top header: icon row plus the retry pill, measured so the side columns sit below it.
    Column(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .onSizeChanged { topHeaderHeightPx = it.height }
            .then(overlayPadding),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top row: speed, network, navigation, GPS, compass
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // Each icon gets an equal weight(1f) cell; wrapContentSize(unbounded = true)
            // lets icons bleed outside the cell when their text changes rather than
            // reflowing the row.
            TopRowSlot {
                // The slot is still laid out when there is no location, so the other icons keep
                // their positions.
                if (hasLocation) {
                    SpeedReadout(
                        speedMps,
                        vm.useMetric,
                        vm.speedSize * config.widgetScale,
                        modifier = Modifier.tutorialAnchor("speed")
                    )
                }
            }
            TopRowSlot {
                NetworkStatusIcon(vm.networkStatus, vm.gpsIconOpacity)
            }
            TopRowSlot {
                val wptArrow = vm.activeWaypoint
                val wptArrowIdx = vm.activeIndex
                // All three values must be present. Without a distance and azimuth in poiInfo, the
                // whole navigation cell stays empty.
                if (wptArrow != null && wptArrowIdx != null && poiInfo != null) {
                    // The stepping arrows appear only with two or more waypoints. A single stop
                    // shows the widget alone.
                    val hasMultiple = vm.waypoints.size >= 2
                    val navLabel = waypointDisplayLabel(wptArrow, wptArrowIdx)
                    // ← and → step through waypoints. Both stay inside the slot
                    // so the surrounding Row doesn't shift.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (hasMultiple) {
                            // Disabled on the first waypoint (index 0), so regressing never goes
                            // below the start.
                            IconButton(
                                onClick = { vm.regressActiveWaypoint() },
                                enabled = wptArrowIdx > 0
                            ) {
                                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous stop")
                            }
                        }
                        NavWidget(
                            poiDistance = poiInfo.first,
                            poiBearingDeg = poiInfo.second,
                            cameraBearing = bearing,
                            navWidgetSize = vm.navWidgetSize * config.widgetScale,
                            poiName = navLabel,
                            useMetric = vm.useMetric,
                            stopCount = vm.waypoints.size,
                            modifier = Modifier.tutorialAnchor("nav_widget"),
                            onClick = { vm.openRouteEditor() }
                        )
                        if (hasMultiple) {
                            // Disabled on the last waypoint. With 3 waypoints, index 2 disables
                            // this arrow.
                            IconButton(
                                onClick = { vm.advanceActiveWaypoint() },
                                enabled = wptArrowIdx < vm.waypoints.size - 1
                            ) {
                                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next stop")
                            }
                        }
                    }
                }
            }
            TopRowSlot {
                // As with speed, an empty slot still takes its equal share of the row.
                if (vm.useGps) {
                    GpsStatusIcon(hasGpsFix, vm.gpsIconOpacity)
                }
            }
            TopRowSlot {
                Box(
                    modifier = Modifier.tutorialAnchor("compass"),
                    contentAlignment = Alignment.TopStart
                ) {
                    // isNorthUp is flipped before the branch, so the branch reads the new mode.
                    CompassButton(
                        cameraState = cameraState,
                        colors = ButtonDefaults.elevatedButtonColors(),
                        size = compassWidgetSize,
                        contentPadding = PaddingValues(8.dp),
                        shape = CircleShape,
                        // Toggles north-up: resets bearing and tilt when switching on,
                        // only tilt when switching off.
                        transform = { current ->
                            vm.isNorthUp = !vm.isNorthUp
                            if (vm.isNorthUp) current.copy(bearing = 0.0, tilt = 0.0)
                            else current.copy(tilt = 0.0)
                        }
                    )
                }
            }
        }
        // Retry pill for failed cells, below the icon row.
        RetryFailedButton(
            hasFailed = vm.hasFailedCells,
            onRetry = { vm.retryFailedCells() },
            fabScale = config.fabScale * 1.3f,
        )
    }

    // Left weather timeline, below the measured header block
    LeftContent(
        Arrangement.Bottom,
        modifier = Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .padding(start = config.edgePadding, top = headerClearance, bottom = bottomBarReservation)
    ) {
        // The timeline needs radar frames. With an empty path list it is hidden even when weather
        // and the timeline are both on.
        if (vm.weatherActive && vm.showTimeline && vm.radarFramePaths.isNotEmpty()) {
            WeatherTimeline(
                frameTimes = vm.radarFrameTimes,
                currentFrameIndex = vm.currentFrameIndex,
                // Once the legend has been measured, match its height.
                modifier = if (legendHeightPx > 0) Modifier.height(legendHeightDp) else Modifier
            )
        }
    }

    // Right column: wind card at the top, legend at the bottom; below the
    // measured header block.
    RightContent(
        Arrangement.Top,
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .padding(top = headerClearance, end = config.edgePadding, bottom = bottomBarReservation)
    ) {
        if (vm.windEnabled) {
            WeatherWidget(
                snapshot = vm.openMeteoSnapshot,
                tempUnit = vm.temperatureUnit,
                windUnit = vm.windSpeedUnit,
                size = vm.weatherWidgetSize * config.widgetScale,
                cameraBearing = bearing
            )
        }
        // Spacer(weight=1f) pins the legend to the bottom by absorbing the
        // vertical slack between the wind card (top) and the legend (bottom).
        Spacer(Modifier.weight(1f))
        // Uses the same frame check as the timeline, so legend and timeline appear together when
        // both flags are set. Its measured height drives the timeline's height.
        if (vm.weatherActive && vm.showLegend && vm.radarFramePaths.isNotEmpty()) {
            WeatherLegend(
                mapIsDark = false,
                modifier = Modifier.onSizeChanged { legendHeightPx = it.height }
            )
        }
    }

    // Aligned to the bottom of the box; the side columns reserve bottomBarReservation so they stay
    // above this bar.
    BottomContent(
        onZoomIn = {
            scope.launch {
                // Each tap launches its own animation, stepping one zoom level from the position
                // read when the tap runs.
                cameraState.animateTo(cameraState.position.copy(zoom = cameraState.position.zoom + 1))
            }
        },
        onZoomOut = {
            scope.launch {
                // Mirrors zoom-in, one level down from the position current at tap time.
                cameraState.animateTo(cameraState.position.copy(zoom = cameraState.position.zoom - 1))
            }
        },
        isWeatherPlaying = vm.isWeatherPlaying,
        weatherActive = vm.weatherActive,
        onPlayPause = { vm.toggleWeatherPlayPause() },
        onStopWeather = { vm.turnOffWeather() },
        onOpenMenu = { vm.openActionsDrawer() },
        recenterPill = {
            RecenterTextButton(
                hasLocation,
                vm.trackingCamera,
                onClick = { vm.trackingCamera = true },
                fabScale = config.fabScale * 1.3f,
            )
        },
        isLandscape = isLandscape,
        fabScale = config.fabScale,
        onNextWaypoint = { vm.advanceActiveWaypoint() },
        onPreviousWaypoint = { vm.regressActiveWaypoint() },
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            // Keep the bar clear of the navigation bar.
            .navigationBarsPadding()
            .padding(vertical = config.edgePadding),
    )

}

/**
 * Wrap each top-row icon in a `weight(1f)` cell so the row divides cleanly,
 * with the icon centred inside the cell.
 * `wrapContentSize(unbounded = true)` lets the icon bleed outside the
 * cell horizontally when a value string changes ("85%" → "100%") rather
 * than pushing neighbours, so the row never reflows on signal / speed jitter.
 */
@Composable
private fun RowScope.TopRowSlot(content: @Composable () -> Unit) {
    // The equal weight splits the row into five cells of the same width, whatever each cell holds.
    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
        // unbounded lets the content measure wider than its cell, so a longer value overflows
        // sideways instead of resizing the neighbouring cells.
        Box(Modifier.wrapContentSize(Alignment.Center, unbounded = true)) {
            content()
        }
    }
}
