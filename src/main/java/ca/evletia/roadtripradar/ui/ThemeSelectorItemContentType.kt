/*
 * Adapts a per-style content-type function to the index-based form by passing items[i] to it.
 */
package ca.evletia.roadtripradar.ui

import ca.evletia.roadtripradar.model.MapStyle

class ThemeSelectorItemContentType(
    private val contentType: (MapStyle) -> Any?,
    private val items: List<MapStyle>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
