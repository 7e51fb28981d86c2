package ca.evletia.roadtripradar.viewmodel

/**
 * Suspends until singleWorkerLoop returns.
 */
private suspend fun MapViewModel.cellWorkerLoopCoroutine() {
    singleWorkerLoop()
}
