package ca.evletia.roadtripradar.viewmodel

import ca.evletia.roadtripradar.model.MapStyle

internal fun MapViewModel.onCustomThemeCreatedFromAsset(
    onStyleChange: (MapStyle) -> Unit,
    target: MapStyle,
) {
    // The state is refreshed and the version bumped before the callback receives the target.
    refreshCustomThemeState()
    customThemeVersion++
    onStyleChange(target)
}
