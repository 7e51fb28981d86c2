package ca.evletia.roadtripradar.model

import ca.evletia.roadtripradar.R

/**
 * Built-in map styles for the in-app map.
 *
 * Sources:
 * - [LIBERTY]: Liberty style from OpenFreeMap.
 * - [DARK]: Local dark style asset (`assets/dark.json`).
 * - [COLOR_DARK]: Local dark style with smaller roads
 *   (`assets/dark_small_roads.json`).
 * - [CUSTOM_LIGHT], [CUSTOM_DARK]: Custom styles resolved with a Context.
 * - [AUTO]: Resolved with a Context.
 */
enum class MapStyle {
    LIBERTY,
    DARK,
    COLOR_DARK,
    CUSTOM_LIGHT,
    CUSTOM_DARK,
    AUTO;

    /**
     * The style URI for these built-in styles. Throws for custom and system-dependent variants.
     * Use `resolvedStyleUri(context)` to resolve [CUSTOM_LIGHT], [CUSTOM_DARK], and [AUTO].
     */
    val styleUri: String
        get() = when (this) {
            LIBERTY -> "https://tiles.openfreemap.org/styles/liberty"
            DARK -> "asset://dark.json"
            COLOR_DARK -> "asset://dark_small_roads.json"
            // error() throws IllegalStateException, so a caller reading styleUri must first rule
            // out the isCustom styles and AUTO, or call resolvedStyleUri(context) instead.
            CUSTOM_LIGHT, CUSTOM_DARK -> error("$name requires Context — use resolvedStyleUri(context)")
            AUTO -> error("AUTO requires Context — use resolvedStyleUri(context)")
        }

    /**
     * Fixed English labels, separate from the localized displayNameRes. Because the when covers
     * every entry without an else, adding a constant won't compile until it gets a label here.
     */
    val displayName: String
        get() = when (this) {
            LIBERTY -> "Liberty"
            DARK -> "Dark"
            COLOR_DARK -> "Dark (Small Roads)"
            CUSTOM_LIGHT -> "Custom Light"
            CUSTOM_DARK -> "Custom Dark"
            AUTO -> "Auto"
        }

    /** Localized display label for UI. */
    val displayNameRes: Int
        get() = when (this) {
            LIBERTY -> R.string.style_liberty
            DARK -> R.string.style_dark
            COLOR_DARK -> R.string.style_dark_small_roads
            CUSTOM_LIGHT -> R.string.style_custom_light
            CUSTOM_DARK -> R.string.style_custom_dark
            AUTO -> R.string.style_auto
        }

    /** True for the custom styles. */
    val isCustom: Boolean get() = this == CUSTOM_LIGHT || this == CUSTOM_DARK

    /** True when the style's colour scheme is intrinsically dark, regardless of system theme. */
    val intrinsicallyDark: Boolean
        get() = this == DARK || this == COLOR_DARK || this == CUSTOM_DARK

    /**
     * The maputnik URL for editing this style. Only available for built-in styles.
     */
    val maputnikUrl: String?
        get() = when (this) {
            LIBERTY -> "https://maplibre.org/maputnik/?style=https://tiles.openfreemap.org/styles/liberty"
            DARK -> "https://maplibre.org/maputnik/?style=https://raw.githubusercontent.com/example-user/RoadTripRadar/main/app/src/main/assets/dark.json"
            COLOR_DARK -> "https://maplibre.org/maputnik/?style=https://raw.githubusercontent.com/example-user/RoadTripRadar/main/app/src/main/assets/dark_small_roads.json"
            else -> null
        }
}
