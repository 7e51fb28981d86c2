package ca.evletia.roadtripradar.data

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import ca.evletia.roadtripradar.model.MapStyle

/** True while the system runs in night mode. */
private fun systemIsDark(context: Context) =
    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/**
 * The style [MapStyle.AUTO] stands for right now: the shade follows the system, and the custom
 * theme of that shade is used only when the user turned it on for Auto mode and one is stored.
 */
fun autoStyleFor(context: Context): MapStyle {
    val prefs = PreferencesRepository(context)
    val themes = CustomThemeRepository(context)
    return if (systemIsDark(context)) {
        if (prefs.customDarkAutoEnabled && themes.hasTheme(MapStyle.CUSTOM_DARK)) MapStyle.CUSTOM_DARK else MapStyle.DARK
    } else {
        if (prefs.customLightAutoEnabled && themes.hasTheme(MapStyle.CUSTOM_LIGHT)) MapStyle.CUSTOM_LIGHT else MapStyle.LIBERTY
    }
}

/**
 * The URI the map loads for [style]. A custom style without a stored theme shows the built-in of
 * its shade, so picking it before creating one never leaves the map blank.
 */
fun resolvedStyleUri(style: MapStyle, context: Context): String = when (style) {
    MapStyle.AUTO -> resolvedStyleUri(autoStyleFor(context), context)
    MapStyle.CUSTOM_LIGHT, MapStyle.CUSTOM_DARK -> {
        val file = CustomThemeRepository(context).themeFile(style)
        if (file.exists()) Uri.fromFile(file).toString()
        else resolvedStyleUri(if (style == MapStyle.CUSTOM_DARK) MapStyle.DARK else MapStyle.LIBERTY, context)
    }
    // Liberty is the one remote style, so it goes through the endpoint setting.
    MapStyle.LIBERTY -> endpointUrl(style.styleUri)
    MapStyle.DARK, MapStyle.COLOR_DARK -> style.styleUri
}

/** Whether the app's UI should be dark under [style]; Auto follows the system. */
fun isDarkForAppTheme(style: MapStyle, context: Context): Boolean =
    if (style == MapStyle.AUTO) systemIsDark(context) else style.intrinsicallyDark
