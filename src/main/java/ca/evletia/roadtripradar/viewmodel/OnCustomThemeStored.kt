package ca.evletia.roadtripradar.viewmodel

import ca.evletia.roadtripradar.model.MapStyle

/**
 * Called on Main once a theme JSON (imported, copied or fetched) is stored: refresh, bump the version, notify.
 */
internal fun MapViewModel.onCustomThemeStored(
    onStyleChange: (MapStyle) -> Unit,
    target: MapStyle,
) {
    refreshCustomThemeState()
    customThemeVersion++
    onStyleChange(target)
}
