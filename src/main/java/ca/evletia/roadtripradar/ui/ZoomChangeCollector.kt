/*
 * Flow collector that passes each emitted zoom level to the view model as a Float.
 */
package ca.evletia.roadtripradar.ui

import ca.evletia.roadtripradar.viewmodel.MapViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class ZoomChangeCollector(private val vm: MapViewModel) : FlowCollector<Double> {
    override suspend fun emit(value: Double) {
        vm.onZoomChanged(value.toFloat())
    }
}
