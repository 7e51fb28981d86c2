/*
 * Forwards to the view model's what's-new changelog check and adds no logic of its own.
 */
package ca.evletia.roadtripradar.ui

import ca.evletia.roadtripradar.viewmodel.MapViewModel

fun evaluateWhatsNew(vm: MapViewModel) {
    vm.evaluateWhatsNewChangelog()
}
