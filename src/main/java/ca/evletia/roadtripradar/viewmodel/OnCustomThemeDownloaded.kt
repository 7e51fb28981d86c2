package ca.evletia.roadtripradar.viewmodel

import ca.evletia.roadtripradar.model.MapStyle

/**
 * Called on Main once the fetched JSON is stored: refresh, bump the version, notify.
 */
internal fun MapViewModel.onCustomThemeDownloaded(
    onStyleChange: (MapStyle) -> Unit,
    target: MapStyle,
) {
    refreshCustomThemeState()
    customThemeVersion++
    onStyleChange(target)
}
