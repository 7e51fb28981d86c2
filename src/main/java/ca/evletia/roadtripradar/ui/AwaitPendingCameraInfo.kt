/*
 * Waits for camera info to arrive before trying to autostart the POI pipeline.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.runtime.snapshotFlow

import ca.evletia.roadtripradar.viewmodel.MapViewModel

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

suspend fun awaitPendingCameraInfo(vm: MapViewModel) {
    // Suspends until pendingCameraInfo is non-null, and returns at once if it already is.
    snapshotFlow { vm.pendingCameraInfo }.filterNotNull().first()
    vm.tryAutostartPoiPipelineIfNeeded()
}
