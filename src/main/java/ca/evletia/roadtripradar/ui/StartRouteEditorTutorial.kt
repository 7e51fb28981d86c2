/*
 * Starts the route editor tutorial group only when the checks below all pass.
 */
package ca.evletia.roadtripradar.ui

import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.viewmodel.MapViewModel

fun startRouteEditorTutorial(vm: MapViewModel) {
    // Returns early when there are no waypoints, or while the terms, drawer, route editor or a
    // tapped POI is showing.
    if (vm.waypoints.isEmpty() || vm.showTerms || vm.showActionsDrawer || vm.showRouteEditor || vm.tappedPoi != null) return
    vm.startTutorialIfNotCompleted(TutorialGroup.ROUTE_EDITOR)
}
