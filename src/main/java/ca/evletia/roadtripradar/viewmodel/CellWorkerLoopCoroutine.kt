/*
 * Runs the view model's cell worker loop by handing straight off to singleWorkerLoop.
 */
package ca.evletia.roadtripradar.viewmodel

internal suspend fun MapViewModel.cellWorkerLoopCoroutine() {
    singleWorkerLoop()
}
