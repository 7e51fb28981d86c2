/*
 * Keeps the user's custom light and dark map themes as style JSON files in the app's private
 * files, one file per style, and works on their colours. An import is opened, read and passed
 * through validate before it is written, so a rejected file never replaces the stored theme. The
 * colour editor reads a colour per ColorCategory with colorsOf and writes them back with
 * recolored, both using ColorCategory.propertyIn to decide which layers and which paint property a
 * category owns. Stored themes can also be copied to the public Downloads folder.
 */
package ca.evletia.roadtripradar.data

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore.Downloads
import android.provider.MediaStore.MediaColumns
import androidx.core.content.contentValuesOf
import ca.evletia.roadtripradar.R.string as S
import ca.evletia.roadtripradar.model.MapStyle
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Colour editor groups: a layer is in one by its type and words in its id, as OpenMapTiles names them. */
enum class ColorCategory(val labelRes: Int, private val type: String, private vararg val words: String) {
    /**
     * BACKGROUND lists no words, so every layer whose type starts with "background" belongs to it,
     * unless its id contains "casing".
     */
    BACKGROUND(S.color_category_background, "background"),
    WATER(S.color_category_water, "fill", "water"),
    PARKS(S.color_category_parks, "fill", "park", "grass", "wood"),
    BUILDINGS(S.color_category_buildings, "fill", "building"),
    ROAD_MOTORWAY_CASING(S.color_category_road_motorway_casing, "line", "motorway"),
    ROAD_MOTORWAY(S.color_category_road_motorway, "line", "motorway"),
    ROAD_TRUNK_PRIMARY(S.color_category_road_trunk_primary, "line", "trunk", "primary"),
    ROAD_SECONDARY_TERTIARY(S.color_category_road_secondary_tertiary, "line", "secondary", "tertiary"),
    ROAD_MINOR(S.color_category_road_minor, "line", "minor"),
    ROAD_SERVICE_TRACK_CASING(S.color_category_road_service_track_casing, "line", "service", "track"),
    ROAD_SERVICE_TRACK(S.color_category_road_service_track, "line", "service", "track"),
    ROAD_PATH_PEDESTRIAN(S.color_category_road_path_pedestrian, "line", "path", "pedestrian"),
    /**
     * The two label groups list no words, so both take any symbol layer whose id lacks "casing";
     * they differ only in the paint property propertyIn returns.
     */
    LABEL_TEXT(S.color_category_label_text, "symbol"),
    LABEL_HALO(S.color_category_label_halo, "symbol");

    /**
     * Returns the paint property this category sets on layer, or null when the layer is not in it.
     * For example, a "line" layer with id "road_motorway_casing" belongs to ROAD_MOTORWAY_CASING
     * and gets "line-color". ROAD_MOTORWAY rejects it because the id holds "casing" but that
     * category's name does not end in CASING.
     */
    fun propertyIn(layer: JSONObject): String? {
        // optString gives an empty string for a missing id, so such a layer matches only
        // categories without words.
        val id = layer.optString("id")
        val type = layer.optString("type")
        // "fill" takes "fill-extrusion" too.
        val member = type.startsWith(this.type) && (words.isEmpty() || words.any { it in id }) && ("casing" in id) == name.endsWith("CASING")
        // The property is built from the layer's own type, so a "fill-extrusion" layer in
        // BUILDINGS yields "fill-extrusion-color".
        return when { !member -> null; this == LABEL_TEXT -> "text-color"; this == LABEL_HALO -> "text-halo-color"; else -> "$type-color" }
    }
}

/** `#rgb` or `#rrggbb` as opaque ARGB, else null. */
fun parseHexColor(hex: String): Long? {
    // matches needs the whole rest of the string to be three or six hex digits, in either case;
    // anything else returns null.
    val d = hex.removePrefix("#").takeIf { it.matches(Regex("(?i)[\\da-f]{3}|[\\da-f]{6}")) } ?: return null
    // A three-digit form doubles each digit: "#abc" becomes "aabbcc", and the OR sets full alpha,
    // giving 0xFFAABBCC.
    return (if (d.length == 3) d.map { "$it$it" }.joinToString("") else d).toLong(16) or 0xFF000000L
}

/**
 * getJSONObject throws if any element is not an object, so callers get an exception rather than a
 * partial list.
 */
private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

/** Keeps the custom light and dark themes as style JSON files in the app's files. */
class CustomThemeRepository(context: Context) {
    /**
     * Only the application context is kept, so the repository can outlive the screen that created
     * it.
     */
    private val app = context.applicationContext

    /**
     * Every other member finds its file here: CUSTOM_DARK maps to "custom_dark.json" in filesDir.
     */
    fun themeFile(style: MapStyle) = File(app.filesDir, "${style.name.lowercase()}.json")
    fun hasTheme(style: MapStyle) = themeFile(style).exists()
    /**
     * Returns null when no theme is stored, rather than throwing.
     */
    fun readThemeJson(style: MapStyle) = themeFile(style).takeIf { it.exists() }?.readText()
    fun writeThemeJson(target: MapStyle, json: String) = themeFile(target).writeText(json)
    fun deleteTheme(style: MapStyle) = themeFile(style).delete()
    fun assetJson(style: MapStyle) = app.assets.open(style.styleUri.removePrefix("asset://")).use { it.reader().readText() }

    /**
     * Failures become InvalidStyleJsonException with a message string. An open that throws or
     * returns null gives open_failed, and an error while reading gives read_failed.
     */
    fun importTheme(target: MapStyle, uri: Uri) {
        val stream = runCatching { app.contentResolver.openInputStream(uri) }.getOrNull() ?: throw InvalidStyleJsonException(S.theme_import_error_open_failed)
        val json = runCatching { stream.use { it.reader().readText() } }.getOrElse { throw InvalidStyleJsonException(S.theme_import_error_read_failed) }
        validate(json)
        writeThemeJson(target, json)
    }

    /**
     * Checks run in order and the first failure throws: parsable JSON, a "sources" object, a
     * non-empty "layers" array, then version 8. A missing version reads as NaN, which fails, and
     * its argument becomes "null".
     */
    fun validate(json: String) {
        fun fail(res: Int, arg: String? = null): Nothing = throw InvalidStyleJsonException(res, arg)
        val style = runCatching { JSONObject(json) }.getOrNull() ?: fail(S.theme_import_error_not_json)
        style.optJSONObject("sources") ?: fail(S.theme_import_error_missing_sources)
        if ((style.optJSONArray("layers")?.length() ?: 0) == 0) fail(S.theme_import_error_missing_layers)
        if (style.optDouble("version") != 8.0) fail(S.theme_import_error_unsupported_version, "${style.opt("version")}")
    }

    /** Each group's colour, from its first layer with a plain one (not an expression). */
    fun colorsOf(json: String): Map<ColorCategory, String> {
        // Unparsable JSON or a missing layers array gives an empty list, so the result is then an
        // empty map.
        val layers = runCatching { JSONObject(json).getJSONArray("layers").objects() }.getOrDefault(emptyList())
        // A category with no matching layer holding a string colour is left out of the map, not
        // mapped to a default.
        return ColorCategory.entries.mapNotNull { c ->
            layers.firstNotNullOfOrNull { l -> c.propertyIn(l)?.let { l.optJSONObject("paint")?.opt(it) as? String } }?.let { c to it }
        }.toMap()
    }

    /**
     * Every layer matching a category gets that category's colour, and a paint object is added
     * where the layer has none. The hex is written with exactly one leading "#" whether or not the
     * caller gave one. Unlike colorsOf, bad JSON here throws.
     */
    fun recolored(json: String, colors: Map<ColorCategory, String>): String {
        val style = JSONObject(json)
        for (layer in style.getJSONArray("layers").objects()) for ((c, hex) in colors) {
            val property = c.propertyIn(layer) ?: continue
            (layer.optJSONObject("paint") ?: JSONObject().also { layer.put("paint", it) }).put(property, "#" + hex.removePrefix("#"))
        }
        // Pretty-printed with two-space indents.
        return style.toString(2)
    }

    /** False on failure (before Android 10 Downloads needs a permission the app lacks). */
    fun exportToDownloads(style: MapStyle) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && runCatching {
        // A missing theme file throws here, so runCatching turns it into false.
        val bytes = themeFile(style).readBytes()
        // The export keeps the stored file's name, for example "custom_light.json", in the
        // Downloads folder.
        val values = contentValuesOf(MediaColumns.DISPLAY_NAME to themeFile(style).name, MediaColumns.RELATIVE_PATH to Environment.DIRECTORY_DOWNLOADS)
        // A null row from insert or a null stream fails the !! and counts as failure through
        // runCatching.
        with(app.contentResolver) { openOutputStream(insert(Downloads.EXTERNAL_CONTENT_URI, values)!!)!!.use { it.write(bytes) } }
    }.isSuccess
}
