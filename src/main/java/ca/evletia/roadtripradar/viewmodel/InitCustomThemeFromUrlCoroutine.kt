/*
 * Downloads theme JSON from a URL, stores it for the target style, then switches to the Main
 * dispatcher to refresh theme state and report the style change.
 */
package ca.evletia.roadtripradar.viewmodel

import ca.evletia.roadtripradar.model.MapStyle

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MapViewModel.initCustomThemeFromUrlCoroutine(
    url: String,
    target: MapStyle,
    onStyleChange: (MapStyle) -> Unit,
) {
    try {
        // If the fetch or the write throws, the Main callback is skipped entirely.
        val json = URL(url).readText()
        customThemeRepo.writeThemeJson(target, json)
        withContext(Dispatchers.Main) {
            onCustomThemeStored(onStyleChange, target)
        }
    } catch (_: Exception) {
        // Failures to fetch or store the theme are ignored
    }
}
