/*
 * Starts the map tutorial group only while neither the terms nor the actions drawer is shown.
 */
package ca.evletia.roadtripradar.ui

import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.viewmodel.MapViewModel

fun startMapTutorialIfClear(vm: MapViewModel) {
    if (!vm.showTerms && !vm.showActionsDrawer) {
        vm.startTutorialIfNotCompleted(TutorialGroup.MAP)
    }
}
