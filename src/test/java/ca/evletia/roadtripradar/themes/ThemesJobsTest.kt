/*
 * Exercises the map-style panel end to end through the compose rule. openPanel skips the tutorial
 * and raises the panel through the view model, and card scrolls the style list to a named card and
 * clicks it. Results are read back from persisted preferences, resolved style URIs, files on disk,
 * Robolectric's recorded intents and toasts, and the MapView itself. waitFor drains the main
 * looper on every poll so that posted work such as saves and imports can finish before the
 * condition is checked.
 */
package ca.evletia.roadtripradar.themes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import ca.evletia.roadtripradar.AppRule
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.*
import ca.evletia.roadtripradar.model.MapStyle
import ca.evletia.roadtripradar.model.MapStyle.*
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModelFactory
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Map styles (job 2) and custom themes (job 14), driven through the theme panel on the map screen. */
@RunWith(RobolectricTestRunner::class)
class ThemesJobsTest {
    @get:Rule val app = AppRule()
    private val compose get() = app.compose
    private val ctx get() = app.context
    /**
     * ViewModelProvider on the activity returns the instance its store already holds for this
     * class, if any, and builds one with the factory only otherwise.
     */
    private val vm by lazy { ViewModelProvider(compose.activity, MapViewModelFactory(ctx))[MapViewModel::class.java] }

    private fun s(id: Int) = ctx.getString(id)
    /**
     * Takes the last clickable match, so when a dialog repeats a label that also appears on the
     * panel beneath, the dialog's copy is the one clicked.
     */
    private fun click(id: Int) = compose.onAllNodes(hasText(s(id)) and hasClickAction()).onLast().performClick()
    private fun icon(id: Int) = compose.onNodeWithContentDescription(s(id)).performClick()
    private fun card(style: MapStyle) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(s(style.displayNameRes)))
        click(style.displayNameRes)
    }
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); done() }
    private fun openPanel() {
        compose.onNodeWithText(s(R.string.tutorial_action_skip)).performClick()
        vm.showThemeSelector = true
    }
    /**
     * A fresh repository reads what was persisted, not the view model's copy.
     */
    private fun stored() = PreferencesRepository(ctx).mapStyle
    /**
     * Returns the fill-color paint of the layer whose id is water; first throws if the style has
     * no such layer.
     */
    private fun water(json: String) = JSONObject(json).getJSONArray("layers").let { l -> (0 until l.length()).map(l::getJSONObject) }
        .first { it.getString("id") == "water" }.getJSONObject("paint").getString("fill-color")

    @Test
    fun eachStyleSetsTheMapStyleAndAppThemeAndSurvivesARestart() {
        openPanel()
        val liberty = System.getProperty("roadtripradar.endpoint") + "/styles/liberty"
        // CUSTOM_LIGHT and AUTO both resolve to the endpoint's liberty style in day mode, while
        // COLOR_DARK uses a bundled asset and makes the app theme dark.
        for ((style, uri, dark) in listOf(Triple(CUSTOM_LIGHT, liberty, false), Triple(AUTO, liberty, false),
            Triple(COLOR_DARK, "asset://dark_small_roads.json", true))) {
            card(style)
            assertEquals(style, stored())
            assertEquals(uri, resolvedStyleUri(stored(), ctx))
            assertEquals(dark, isDarkForAppTheme(stored(), ctx))
        }
        // With the night qualifier, AUTO switches to the dark asset; after recreation, the dark
        // small roads card is still marked current.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals("asset://dark.json", resolvedStyleUri(AUTO, ctx))
        compose.activityRule.scenario.recreate()
        compose.onNode(hasText(s(R.string.style_dark_small_roads)) and hasText(s(R.string.theme_current))).assertExists()
    }

    @Test
    fun customDarkFromDarkIsRecolouredSavedExportedSharedAndDeleted() {
        openPanel()
        card(DARK)
        click(R.string.theme_customize_maputnik)
        assertEquals(DARK.maputnikUrl, shadowOf(ctx).nextStartedActivity.dataString)
        card(CUSTOM_DARK)
        icon(R.string.cd_edit_colors)
        click(R.string.style_dark) // the editor's dialog lies over the panel's cards
        waitFor { vm.hasCustomTheme(CUSTOM_DARK) }
        // The water field takes the hex digits without a hash, and the saved style stores them as
        // #123456.
        compose.onNode(hasSetTextAction() and hasText(s(R.string.color_category_water))).performTextReplacement("123456")
        click(R.string.action_save)
        val file = File(Uri.parse(resolvedStyleUri(CUSTOM_DARK, ctx)).path!!)
        assertEquals("#123456", water(file.readText()))

        val download = ByteArrayOutputStream()
        // Registering this Downloads item URI captures the bytes the export writes, so the water
        // colour can be checked in them.
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), download)
        icon(R.string.cd_save_json_downloads)
        assertEquals(s(R.string.theme_saved_to_downloads), ShadowToast.getTextOfLatestToast())
        assertEquals("#123456", water(download.toString()))

        icon(R.string.action_share)
        // Sharing starts a chooser whose EXTRA_INTENT wraps the send intent, and that intent's
        // stream must come from the app's file provider.
        val send = shadowOf(ctx).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("ca.evletia.roadtripradar.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        icon(R.string.cd_delete_custom_theme)
        click(R.string.action_ok)
        assertFalse(file.exists())
    }

    /** Each rule of an imported style (JSON, sources, layers, version 8) has its own message. */
    @Test
    fun importRefusesBadStylesSayingWhy() {
        openPanel()
        card(CUSTOM_LIGHT)
        fun import(json: String?) {
            click(R.string.theme_overwrite_custom_light)
            // A null JSON registers no stream, so reading the picked URI fails and the read error
            // is expected. The hash gives each case its own URI.
            val uri = Uri.parse("content://picked/${json?.hashCode()}")
            json?.let { shadowOf(ctx.contentResolver).registerInputStream(uri, it.byteInputStream()) }
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        val layers = """"layers": [{"id": "background", "type": "background"}]"""
        // getString(error, "7") fills the version placeholder of the unsupported-version message.
        // An empty layers array counts as missing, while an empty sources object passes, as the
        // final import shows.
        for ((json, error) in listOf(null to R.string.theme_import_error_read_failed, "not json" to R.string.theme_import_error_not_json,
            """{"version": 8, $layers}""" to R.string.theme_import_error_missing_sources,
            """{"version": 8, "sources": {}, "layers": []}""" to R.string.theme_import_error_missing_layers,
            """{"version": 7, "sources": {}, $layers}""" to R.string.theme_import_error_unsupported_version)) {
            import(json)
            waitFor { vm.customThemeImportError != null }
            compose.onNodeWithText(ctx.getString(error, "7")).assertExists()
            click(R.string.action_ok)
        }
        import("""{"version": 8, "sources": {}, $layers}""")
        waitFor { vm.hasCustomTheme(CUSTOM_LIGHT) }
        var style: String? = null
        compose.waitForIdle()
        // The MapView is reached through Espresso and asked for its style, which must be the saved
        // custom light file.
        onView(isAssignableFrom(MapView::class.java)).check { map, _ -> (map as MapView).getMapAsync { style = it.style?.uri } }
        assertEquals(resolvedStyleUri(CUSTOM_LIGHT, ctx), style)
    }
}
