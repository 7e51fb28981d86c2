/*
 * Turns a per-style key function into an index-based one by passing items[i] to it.
 */
package ca.evletia.roadtripradar.ui

import ca.evletia.roadtripradar.model.MapStyle

class ThemeSelectorItemKey(
    private val key: (MapStyle) -> Any,
    private val items: List<MapStyle>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
