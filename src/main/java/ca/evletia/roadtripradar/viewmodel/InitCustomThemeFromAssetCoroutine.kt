package ca.evletia.roadtripradar.viewmodel

import ca.evletia.roadtripradar.model.MapStyle

private fun MapViewModel.initCustomThemeFromAssetCoroutine(
    onStyleChange: (MapStyle) -> Unit,
    target: MapStyle,
) {
    // The state is refreshed and the version bumped before the callback receives the target.
    refreshCustomThemeState()
    customThemeVersion++
    onStyleChange(target)
}
