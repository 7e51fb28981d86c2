package ca.evletia.roadtripradar.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.model.MapStyle
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The colour groups of the colour editor. A layer belongs to a group by its type and by words in
 * its id, as OpenMapTiles styles name them, so imported and downloaded styles recolour too; the
 * casing groups take only the layers with "casing" in the id, and the road groups only the others.
 */
enum class ColorCategory(val labelRes: Int, private val type: String, private vararg val words: String) {
    BACKGROUND(R.string.color_category_background, "background"),
    WATER(R.string.color_category_water, "fill", "water"),
    PARKS(R.string.color_category_parks, "fill", "park", "grass", "wood"),
    BUILDINGS(R.string.color_category_buildings, "fill", "building"),
    ROAD_MOTORWAY_CASING(R.string.color_category_road_motorway_casing, "line", "motorway"),
    ROAD_MOTORWAY(R.string.color_category_road_motorway, "line", "motorway"),
    ROAD_TRUNK_PRIMARY(R.string.color_category_road_trunk_primary, "line", "trunk", "primary"),
    ROAD_SECONDARY_TERTIARY(R.string.color_category_road_secondary_tertiary, "line", "secondary", "tertiary"),
    ROAD_MINOR(R.string.color_category_road_minor, "line", "minor"),
    ROAD_SERVICE_TRACK_CASING(R.string.color_category_road_service_track_casing, "line", "service", "track"),
    ROAD_SERVICE_TRACK(R.string.color_category_road_service_track, "line", "service", "track"),
    ROAD_PATH_PEDESTRIAN(R.string.color_category_road_path_pedestrian, "line", "path", "pedestrian"),
    LABEL_TEXT(R.string.color_category_label_text, "symbol"),
    LABEL_HALO(R.string.color_category_label_halo, "symbol");

    /** "fill" also takes "fill-extrusion" buildings. */
    fun matches(layer: JSONObject): Boolean {
        val id = layer.optString("id")
        return layer.optString("type").startsWith(type) && (words.isEmpty() || words.any { it in id }) &&
            ("casing" in id) == name.endsWith("_CASING")
    }

    /** The paint property that holds this group's colour in [layer]. */
    fun property(layer: JSONObject) = when (this) {
        LABEL_TEXT -> "text-color"
        LABEL_HALO -> "text-halo-color"
        else -> "${layer.optString("type")}-color"
    }
}

/** `#rgb` or `#rrggbb` as an opaque ARGB value; null for anything else. */
fun parseHexColor(hex: String): Long? {
    val digits = hex.trim().removePrefix("#")
    val full = when (digits.length) {
        3 -> digits.map { "$it$it" }.joinToString("")
        6 -> digits
        else -> return null
    }
    return full.toLongOrNull(16)?.or(0xFF000000L)
}

private fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Keeps the custom light and dark themes as style JSON files in the app's files folder, checks
 * imported styles, recolours themes by [ColorCategory] and exports them to Downloads.
 */
class CustomThemeRepository(context: Context) {
    private val appContext = context.applicationContext

    /** files/custom_light.json or files/custom_dark.json. */
    fun themeFile(style: MapStyle) = File(appContext.filesDir, "${style.name.lowercase()}.json")

    fun hasTheme(style: MapStyle) = themeFile(style).exists()

    fun readThemeJson(style: MapStyle): String? = themeFile(style).takeIf { it.exists() }?.readText()

    fun writeThemeJson(target: MapStyle, json: String) = themeFile(target).writeText(json)

    fun deleteTheme(style: MapStyle) = themeFile(style).delete()

    /** The bundled JSON of a built-in style whose URI is `asset://…`. */
    fun assetJson(style: MapStyle): String =
        appContext.assets.open(style.styleUri.removePrefix("asset://")).bufferedReader().use { it.readText() }

    /** Reads a picked file, checks it and stores it as [target]; throws [InvalidStyleJsonException]. */
    fun importTheme(target: MapStyle, uri: Uri) {
        val stream = try {
            appContext.contentResolver.openInputStream(uri)
        } catch (_: FileNotFoundException) {
            null
        } ?: throw InvalidStyleJsonException(R.string.theme_import_error_open_failed)
        val json = try {
            stream.bufferedReader().use { it.readText() }
        } catch (_: IOException) {
            throw InvalidStyleJsonException(R.string.theme_import_error_read_failed)
        }
        validate(json)
        writeThemeJson(target, json)
    }

    /** Throws unless [json] is a version 8 style object with sources and at least one layer. */
    fun validate(json: String) {
        val style = try {
            JSONObject(json)
        } catch (_: JSONException) {
            throw InvalidStyleJsonException(R.string.theme_import_error_not_json)
        }
        style.optJSONObject("sources") ?: throw InvalidStyleJsonException(R.string.theme_import_error_missing_sources)
        if ((style.optJSONArray("layers")?.length() ?: 0) == 0) {
            throw InvalidStyleJsonException(R.string.theme_import_error_missing_layers)
        }
        if (style.optDouble("version") != 8.0) {
            throw InvalidStyleJsonException(R.string.theme_import_error_unsupported_version, style.opt("version").toString())
        }
    }

    /**
     * Each group's colour in [json]: the first matching layer's plain colour. Zoom expressions
     * are skipped; a download that isn't JSON gives no colours rather than failing.
     */
    fun colorsOf(json: String): Map<ColorCategory, String> {
        val layers = runCatching { JSONObject(json).optJSONArray("layers") }.getOrNull()?.objects() ?: return emptyMap()
        return ColorCategory.entries.mapNotNull { category ->
            layers.firstNotNullOfOrNull { layer ->
                if (category.matches(layer)) layer.optJSONObject("paint")?.opt(category.property(layer)) as? String else null
            }?.let { category to it }
        }.toMap()
    }

    /** [json] with every layer of each given group painted in its new colour. */
    fun recolored(json: String, colors: Map<ColorCategory, String>): String {
        val style = JSONObject(json)
        style.getJSONArray("layers").objects().forEach { layer ->
            colors.forEach { (category, hex) ->
                if (category.matches(layer)) {
                    val paint = layer.optJSONObject("paint") ?: JSONObject().also { layer.put("paint", it) }
                    paint.put(category.property(layer), hex)
                }
            }
        }
        return style.toString(2)
    }

    /** Copies [style]'s theme to the public Downloads folder; false when there is none or it fails. */
    fun exportToDownloads(style: MapStyle): Boolean = runCatching {
        val json = readThemeJson(style) ?: return false
        val name = "roadtripradar_${themeFile(style).name}"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val resolver = appContext.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
            resolver.openOutputStream(uri)!!.use { it.write(json.toByteArray()) }
        } else {
            @Suppress("DEPRECATION")
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).writeText(json)
        }
    }.isSuccess
}
