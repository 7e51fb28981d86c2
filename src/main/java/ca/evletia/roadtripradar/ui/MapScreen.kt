/*
 * Renders the main map screen: a MapLibre map carrying weather radar, range rings, POI, waypoint
 * and location layers, with loading indicators, controls, drawers, sheets and tutorials drawn on
 * top, all reading from and writing to one MapViewModel. The location provider is picked from the
 * permission and the GPS setting. The camera is built once from the stored zoom and position, then
 * kept in step with the view model by effects: zoom changes stream to it, the position is saved
 * every 15 s, and camera info is reported every 1.5 s and after each composition. Derived values
 * such as the zoom tier, the ring GeoJSON and the POI distance and bearing are remembered against
 * narrow keys, so they rebuild only when those keys change. User gestures and POI flights turn off
 * camera tracking, which otherwise follows the location fix.
 */
package ca.evletia.roadtripradar.ui

import android.app.Activity
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.isDarkForAppTheme
import ca.evletia.roadtripradar.data.resolvedStyleUri
import ca.evletia.roadtripradar.model.MapStyle
import ca.evletia.roadtripradar.model.buildRadarRingsData
import ca.evletia.roadtripradar.model.ringDistancesForZoom
import ca.evletia.roadtripradar.ui.tutorial.LocalTutorialAnchors
import ca.evletia.roadtripradar.ui.tutorial.TutorialOverlay
import ca.evletia.roadtripradar.ui.tutorial.rememberTutorialAnchorsState
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.maplibre.compose.camera.CameraMoveReason
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.rememberCameraState
import org.maplibre.compose.layers.Anchor
import org.maplibre.compose.location.BearingUpdate
import org.maplibre.compose.location.LocationTrackingEffect
import org.maplibre.compose.location.rememberDefaultLocationProvider
import org.maplibre.compose.location.rememberNullLocationProvider
import org.maplibre.compose.location.rememberUserLocationState
import org.maplibre.compose.map.MapOptions
import org.maplibre.compose.map.MaplibreMap
import org.maplibre.compose.map.OrnamentOptions
import org.maplibre.compose.style.BaseStyle
import org.maplibre.compose.util.ClickResult
import org.maplibre.spatialk.geojson.Position
import org.maplibre.spatialk.turf.measurement.bearingTo
import org.maplibre.spatialk.turf.measurement.distance
import org.maplibre.spatialk.units.Bearing
import org.maplibre.spatialk.units.DMS

/**
 * Hosts the whole map UI for one view model. mapStyle and onStyleChange are passed through to the
 * drawer, the theme selector and the color editor. locationPermissionGranted decides, together
 * with vm.useGps, whether a real location provider is created at all.
 */
@Composable
fun MapScreen(
    vm: MapViewModel,
    mapStyle: MapStyle,
    onStyleChange: (MapStyle) -> Unit,
    locationPermissionGranted: Boolean
) {
    // Used both to resolve the style URI and theme darkness and, when it is an Activity, to reach
    // the window for the keep-screen-on flag.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Scope tied to this composition; click handlers launch camera animations in it, so those
    // animations are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // ── Location ──────────────────────────────────────────────
    val locationProvider = if (locationPermissionGranted && vm.useGps) {
        // The two branches call different remember functions, so flipping permission or useGps
        // drops one provider and creates a fresh one of the other kind.
        rememberDefaultLocationProvider()
    } else {
        rememberNullLocationProvider()
    }
    val locationState = rememberUserLocationState(locationProvider)

    val location = locationState.location
    // GPS off: locationState.location may still hold the last fix,
    // but gate by vm.useGps so the map and distances follow "no location" cleanly.
    val hasLocation = vm.useGps && location != null
    // Stricter than hasLocation. A fix with accuracy 62.0 gives hasLocation true but
    // accurateLocation false, and only accurateLocation is passed on as hasGpsFix.
    val accurateLocation = vm.useGps && location != null && location.accuracy < 50.0

    // A version bump may mean a newly stored theme file: work the URI out afresh.
    val mapStyleUri = vm.customThemeVersion.let { resolvedStyleUri(mapStyle, context) }
    // Computed on every composition, then used for the rings and the fetch-bounds layer.
    val isDarkForAppTheme = isDarkForAppTheme(mapStyle, context)

    // The camera's top and bottom padding move MapLibre's center point so it sits at the
    // configured fraction of the available height. The multiplier of 2 maps that fraction
    // into the padding delta needed to reposition the center point.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val screenHeightDp = configuration.screenHeightDp.dp
    val density = LocalDensity.current
    val insets = WindowInsets.safeDrawing
    val topInsetDp = with(density) { insets.getTop(this).toDp() }
    val bottomInsetDp = with(density) { insets.getBottom(this).toDp() }
    // Kept at 1.dp or more so the padding math below stays positive even when the insets add up to
    // more than the reported screen height.
    val availableHeightDp = (screenHeightDp - topInsetDp - bottomInsetDp).coerceAtLeast(1.dp)
    val centerOffsetFraction = if (isLandscape) vm.mapCenterOffsetLandscapeFraction
                               else vm.mapCenterOffsetPortraitFraction
    // Worked example: available 800dp with fraction 0.5 gives delta 800, so both paddings reduce
    // to the insets and the center sits mid-screen. With fraction 0.3 the delta is 480, top
    // padding is 320 plus the inset, bottom is just the inset, and the center lands 30% up from
    // the bottom.
    val paddingDeltaDp = availableHeightDp * centerOffsetFraction * 2f
    // Only one of the two coerced terms is non-zero for a given delta: fractions under 0.5 push
    // the center down with top padding, and fractions over 0.5 push it up with bottom padding.
    val topPaddingDp = (availableHeightDp - paddingDeltaDp).coerceAtLeast(0.dp) + topInsetDp
    val bottomPaddingDp = (paddingDeltaDp - availableHeightDp).coerceAtLeast(0.dp) + bottomInsetDp
    // Tutorial anchors: centralized registry for spotlight cutout highlights.
    val tutorialAnchors = rememberTutorialAnchorsState()

    // Remembered, so only the stored values at first composition seed the camera; later changes to
    // the preferences do not move it.
    val initialZoom  = remember { vm.prefsRepo.zoomLevel.toDouble() }
    val initialPos   = remember { vm.prefsRepo.lastKnownPosition }
    // Rebuilt on every composition. The camera takes it only once at creation, so later changes
    // reach the map through the effect below.
    val insetsPadding = PaddingValues(top = topPaddingDp, bottom = bottomPaddingDp)
    val camera = rememberCameraState(
        CameraPosition(
            target = initialPos,
            zoom = initialZoom,
            padding = insetsPadding,
        )
    )

    // Re-apply animated padding whenever the orientation alignment fraction changes, so
    // switching orientation smoothly glides the map center between offsets.
    LaunchedEffect(centerOffsetFraction, isLandscape, screenHeightDp, topInsetDp, bottomInsetDp) {
        // Copies the current position and replaces only the padding, so target, zoom and bearing
        // stay where the user left them while the center point glides.
        camera.animateTo(camera.position.copy(padding = insetsPadding))
    }

    // ── Reset trackingCamera on gesture ──────────────────────
    LaunchedEffect(camera.moveReason) {
        // Only gesture moves stop tracking; programmatic and other move reasons leave
        // vm.trackingCamera as it is.
        if (camera.moveReason == CameraMoveReason.GESTURE) vm.trackingCamera = false
    }

    // ── Sync zoom to VM ───────────────────────────────────────
    LaunchedEffect(Unit) {
        // snapshotFlow re-reads the zoom inside the snapshot system and emits only when the value
        // differs from the last one, so the collector sees each distinct zoom.
        snapshotFlow { camera.position.zoom }
            .collect(ZoomChangeCollector(vm))
    }

    // ── Keep screen on ───────────────────────────────────────
    LaunchedEffect(vm.keepScreenOn) {
        (context as? Activity)?.window?.let { window ->
            if (vm.keepScreenOn) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else                 window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // ── 15-second periodic position save ─────────────────────
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop lives as long as MapScreen is composed. It reads
        // locationState and camera directly, because locals captured here would stay frozen at
        // their first-composition values.
        while (true) {
            delay(15_000)
            // The GPS fix is used only while vm.useGps is on; otherwise, or when there is no fix,
            // the camera target is saved.
            val pos = locationState.location?.takeIf { vm.useGps }?.position ?: camera.position.target
            vm.saveLastKnownPosition(pos)
        }
    }

    // ── Track location for followLocation ────────────────────
    LocationTrackingEffect(
        locationState,
        vm.trackingCamera && hasLocation,
        !vm.isNorthUp,
    ) {
        // Runs only while tracking is on and a location exists. North-up mode keeps bearing at
        // north; otherwise bearing follows the location's track.
        if (vm.isNorthUp) camera.updateFromLocation(updateBearing = BearingUpdate.ALWAYS_NORTH)
        else camera.updateFromLocation(updateBearing = BearingUpdate.TRACK_LOCATION)
    }

    // ── Zoom tier ─────────────────────────────────────────────
    val zoomTier = remember {
        // derivedStateOf makes readers of zoomTier recompose only when the tier number changes,
        // not on every fractional zoom step during a pinch.
        derivedStateOf {
            val z = camera.position.zoom
            when {
                // Example: zoom 13.2 fails the 16 and 14 checks and passes 12, giving tier 2.
                // Anything below 4 falls to tier 7.
                z >= 16.0 -> 0
                z >= 14.0 -> 1
                z >= 12.0 -> 2
                z >= 10.0 -> 3
                z >= 8.0  -> 4
                z >= 6.0  -> 5
                z >= 4.0  -> 6
                else      -> 7
            }
        }
    }

    // ── Ring data with bearing rotation ──────────────────────
    val bearingDeg = camera.position.bearing

    // Ring GeoJSON anchors to user GPS when available, else the map center.
    val ringCenter: Position = if (hasLocation && location != null) location.position
                               else camera.position.target

    // Reading .value here subscribes this composition to tier changes, and the tier is then used
    // as a remember key below.
    val tier = zoomTier.value
    val useMetric = vm.useMetric
    // Keyed on the raw coordinates, tier, bearing and unit setting. Zooming inside one tier
    // therefore reuses the old rings, while crossing a tier boundary rebuilds them using the zoom
    // at that moment.
    val ringsData = remember(
        ringCenter.latitude, ringCenter.longitude, tier, bearingDeg, useMetric
    ) {
        buildRadarRingsData(ringCenter, ringDistancesForZoom(camera.position.zoom),
            bearingDeg, useMetric)
    }

    // ── POI position state for nav arrow ─────────────────────
    val locationPos = location?.takeIf { hasLocation }?.position
    // Split into plain doubles so the remember below is keyed on coordinate values rather than on
    // Position instances.
    val locationLat = locationPos?.latitude
    val locationLon = locationPos?.longitude
    val poi = vm.poiPosition
    // Yields null when there is no usable location or no POI. Otherwise it holds a pair of the
    // turf distance and the bearing in degrees measured from Bearing.North.
    val poiNavInfo = remember(locationLat, locationLon, poi) {
        locationPos?.let { locationPos ->
            poi?.let {
                distance(locationPos, it) to
                    (locationPos.bearingTo(it) - Bearing.North).toDouble(DMS.Degrees)
            }
        }
    }

    // ── Local weather anchor and waypoint auto-advance ───────
    LaunchedEffect(locationPos) {
        // Runs again each time locationPos changes, including when it becomes null. Auto-advance
        // is only tried with a real position.
        vm.setLocalWeatherAnchor(locationPos)
        if (locationPos != null) vm.maybeAutoAdvance(locationPos)
    }

    // ── Set VM user position for search ───────────────────────
    vm.userPositionForSearch = locationPos
    // Plain assignments that run on every composition, so the view model always holds the latest
    // search origin and screen size.
    vm.screenWidthDp = configuration.screenWidthDp
    vm.screenHeightDp = configuration.screenHeightDp

    // ── Safety timeout: stop loading after 30s ────────────────
    LaunchedEffect(Unit) {
        try {
            // If refreshLocalData has not returned after 30 s it is cancelled. The timeout
            // exception is caught, so the effect ends quietly instead of failing.
            withTimeout(30_000L) {
                vm.refreshLocalData()
            }
        } catch (e: TimeoutCancellationException) {
            // Timed out; nothing else to do.
        }
    }

    // ── onCameraSettled: reports the camera position every 1.5 s ─────────────
    LaunchedEffect(Unit) {
        while (true) {
            // Reports on a fixed 1.5 s cadence whether or not the camera moved, reading fresh
            // camera values on each tick.
            delay(1500)
            val pos  = camera.position.target
            val zoom = camera.position.zoom
            val br   = camera.position.bearing
            vm.onCameraSettled(pos.latitude, pos.longitude, zoom, br)
        }
    }

    // ── Render ────────────────────────────────────────────────
    CompositionLocalProvider(LocalTutorialAnchors provides tutorialAnchors) {
    // Gives every composable below access to the tutorial anchor registry, so the controls they
    // draw can register spotlight targets.
    Box(Modifier.fillMaxSize()) {

        // Changing the style URI or the theme version throws away and recreates the map so the new
        // style loads. The camera state is remembered outside this key and carries over.
        key(mapStyleUri, vm.customThemeVersion) {
        // A long press stores the pressed position as a POI and consumes the event. Plain taps
        // pass through unhandled.
        MaplibreMap(
            modifier      = Modifier.fillMaxSize(),
            baseStyle     = BaseStyle.Uri(mapStyleUri),
            cameraState   = camera,
            onMapLongClick = { pos, _ ->
                vm.poiFromLongPress = pos
                ClickResult.Consume
            },
            options       = MapOptions(
                ornamentOptions = OrnamentOptions(isCompassEnabled = false, isScaleBarEnabled = false),
            ),
            onMapClick = { _, _ -> ClickResult.Pass },
        ) {
            // Layers are declared in order, with later ones stacking above earlier ones, so moving
            // a block changes what draws on top.
            Anchor.Top {
                // ── Weather radar overlay (bottom of map layers) ──────────
                if (vm.weatherActive && vm.radarFramePaths.isNotEmpty()) {
                    // Drawn only while weather is active and at least one radar frame path exists.
                    WeatherRadarLayers(
                        framePaths = vm.radarFramePaths,
                        currentFrameIndex = vm.currentFrameIndex,
                        opacity = vm.radarOpacity,
                    )
                }

                // ── Cyan range rings ───────────────────────────────────────────
                RadarRingsLayers(
                    ringsData = ringsData,
                    isDark    = isDarkForAppTheme,
                )

                // ── Cell fetch bounds overlay ──────────────────────────────────
                PoiLoadBoundsLayer(
                    bounds    = vm.poiLoadBounds,
                    isDark    = isDarkForAppTheme,
                    isLoading = vm.poiLoadBounds != null,
                )

                // ── Failed cells overlay ──────────────────────────────────────
                FailedCellsLayer(
                    failedCellBounds = vm.failedCellBounds,
                    hasFailedCells   = vm.hasFailedCells,
                )

                // ── User location puck ────────────────────────────────────────
                if (hasLocation) {
                    // Shown only with a location, so turning GPS off hides the puck even if a last
                    // fix remains.
                    UserLocationPuck(locationState = locationState, cameraState = camera)
                }

                // ── Waypoint route line ────────────────────────────────────────
                if (locationPos != null) {
                    // The route line starts from the user's position, so nothing is drawn without
                    // one.
                    WaypointRouteLineLayer(
                        waypoints = vm.waypoints,
                        activeIndex = vm.activeIndex,
                        userPos = locationPos,
                    )
                }

                // ── Tapped POI preview layers ──────────────────────────────────────
                if (vm.tappedPoi != null &&
                    (vm.tappedPoiOrigin == MapViewModel.TappedPoiOrigin.LongPress ||
                     vm.tappedPoiOrigin == MapViewModel.TappedPoiOrigin.Search)
                ) {
                    // Only long-press and search origins get a map marker; POIs tapped any other
                    // way show no preview here.
                    TappedPoiPreviewLayer(position = vm.tappedPoi!!.position)
                }

                // ── Nearby POIs ────────────────────────────────────────────────
                NearbyPoiLayers(
                    vm = vm,
                    poiEnabledCategories = vm.enabledPoiCategories,
                    vm.poiLoadBounds != null,
                    poiCategoriesVersion = vm.poiCategoriesVersion,
                    onPoiClick = { pos -> vm.trackingCamera = false; scope.launch { camera.animateTo(camera.position.copy(target = pos)) } },
                )

                // ── Waypoint markers ───────────────────────────────────────────
                WaypointMarkersLayer(
                    waypoints = vm.waypoints,
                    activeWaypointId = vm.activeWaypointId,
                    onWaypointClick = { wp ->
                        vm.showWaypointPopup(wp.id)
                    },
                )
            }
        }
        }  // end key { }

        // Capture the camera via snapshot read after every composition.
        SideEffect {
            // SideEffect runs after every successful recomposition of this scope, so these values
            // are only as fresh as the last recomposition.
            vm.pendingCameraInfo = MapViewModel.CameraInfo(
                lat = camera.position.target.latitude,
                lon = camera.position.target.longitude,
                zoom = camera.position.zoom,
                bearing = camera.position.bearing
            )
            // Report the visible bounds; null when the projection isn't available.
            vm.updatePoiMapVisibleBounds(camera.projection?.queryVisibleBoundingBox())
        }

        // ── Loading overlay ───────────────────────────────────────
        if (vm.isLoadingPois) {
            // Floats 64dp below the top edge and shows the number of cells still loading from
            // vm.cellsRemaining.
            Box(Modifier.align(Alignment.TopCenter).padding(top = 64.dp)) {
                Column(
                    Modifier
                        .background(
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                            RoundedCornerShape(8.dp),
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment     = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier  = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                        Text(stringResource(R.string.loading_areas),
                            color = MaterialTheme.colorScheme.onSurface)
                    }
                    Text(
                        stringResource(R.string.loading_cells_remaining, vm.cellsRemaining),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // ── Layout config ─────────────────────────────────────────
        val windowSizeClass = currentWindowAdaptiveInfo().windowSizeClass
        // Recomputed only when the window size class changes, not on every recomposition.
        val layout = remember(windowSizeClass) { LayoutConfig.fromWindow(windowSizeClass) }

        // Defaults to 0.0 when there is no fix.
        val speedMs = locationState.location?.speed ?: 0.0
        // hasGpsFix receives the accuracy-gated flag, not hasLocation, and bearing is the camera
        // bearing read during this composition.
        MapOverlay(
            config            = layout,
            vm                = vm,
            bearing           = bearingDeg,
            hasLocation       = hasLocation,
            hasGpsFix         = accurateLocation,
            speedMps          = speedMs,
            poiInfo           = poiNavInfo,
            cameraState       = camera,
            scope             = scope,
            isLandscape       = isLandscape,
        )

        // ── Actions drawer ────────────────────────────────────────
        ActionsDrawer(
            vm           = vm,
            mapStyle     = mapStyle,
            onStyleChange = onStyleChange,
        )

        // The editor-target state is remembered inside this branch, so hiding the theme selector
        // discards it and the editor starts closed next time.
        if (vm.showThemeSelector) {
            // Color editor — rendered after drawer so it opens over everything
            var showColorEditorForStyle by remember { mutableStateOf<MapStyle?>(null) }

            // Drawn after the actions drawer, so it sits above it.
            ThemeSelectorPanel(
                vm            = vm,
                mapStyle      = mapStyle,
                onStyleChange = onStyleChange,
                onEditStyle   = { showColorEditorForStyle = it },
                modifier      = Modifier.align(Alignment.TopCenter),
            )
            // Open color editor
            showColorEditorForStyle?.let { editStyle ->
                ColorEditorSheet(
                    style = editStyle, vm = vm, currentStyle = mapStyle,
                    onStyleChange = onStyleChange,
                    onClose = { showColorEditorForStyle = null },
                )
            }
        }


        // ── Initial data load (runs once after first composition) ───────
        LaunchedEffect(Unit) { vm.loadInitialData() }

        // ── What's New Changelog Sheet ────────────────────────────────────────
        WhatsNewChangelogSheet(vm = vm)

        // ── Full Changelog Sheet ────────────────────────────────────────────
        FullChangelogSheet(vm = vm)

        // ── Legend Detail Sheet ──────────────────────────────────────────────
        LegendDetailSheet(vm = vm)

        // ── POI Search Dialog ────────────────────────────────────────────────
        PoiSearchDialog(vm = vm)

        // ── POI Category Picker ────────────────────────────────────────────────
        PoiCategoryPicker(vm = vm)

        // ── Route Editor Sheet ─────────────────────────────────────────────
        RouteEditorSheet(vm = vm)

        // ── Tapped POI Popup ──────────────────────────────────────────────────
        TappedPoiPopup(vm = vm, onFlyToPosition = { pos ->
            vm.dismissTappedPoi()
            vm.trackingCamera = false
            scope.launch { camera.animateTo(camera.position.copy(target = pos)) }
        })
        // A picked search result flies the camera there.
        LaunchedEffect(vm.tappedPoi) {
            // Keyed on the tapped POI object, so selecting the same object again does not re-run
            // the flight.
            val poi = vm.tappedPoi ?: return@LaunchedEffect
            // Long-press POIs are left where they are: only search results move the camera.
            if (vm.tappedPoiOrigin != MapViewModel.TappedPoiOrigin.Search) return@LaunchedEffect
            // Tracking is switched off before the animation so the location-tracking effect does
            // not pull the camera straight back.
            vm.trackingCamera = false
            camera.animateTo(camera.position.copy(target = poi.position))
        }

        // ── Gating state updates ──────────────────────────────────────
        LaunchedEffect(vm.showTerms, vm.showActionsDrawer) {
            // Re-evaluated each time the terms screen or the actions drawer opens or closes.
            startMapTutorialIfClear(vm)
        }

        // Keyed on whether the waypoint list is empty rather than on the list itself, so adding a
        // second or third waypoint does not restart this effect.
        LaunchedEffect(
            vm.waypoints.isNotEmpty(),
            vm.showTerms,
            vm.showActionsDrawer,
            vm.showRouteEditor,
            vm.tappedPoi,
        ) {
            startRouteEditorTutorial(vm)
        }

        // ── Tutorial overlay ──────────────────────────────────────────
        TutorialOverlay(vm = vm)
    }
    }
}
