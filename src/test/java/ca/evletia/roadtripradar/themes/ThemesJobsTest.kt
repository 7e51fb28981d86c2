package ca.evletia.roadtripradar.themes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import ca.evletia.roadtripradar.AppRule
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.data.isDarkForAppTheme
import ca.evletia.roadtripradar.data.resolvedStyleUri
import ca.evletia.roadtripradar.model.MapStyle
import ca.evletia.roadtripradar.model.MapStyle.*
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModelFactory
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
    private val vm by lazy { ViewModelProvider(compose.activity, MapViewModelFactory(ctx))[MapViewModel::class.java] }

    private fun s(id: Int) = ctx.getString(id)
    private fun click(id: Int) = compose.onNode(hasText(s(id)) and hasClickAction()).performClick()
    private fun card(style: MapStyle) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(s(style.displayNameRes)))
        click(style.displayNameRes)
    }
    private fun icon(id: Int) = compose.onNodeWithContentDescription(s(id)).performClick()
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); done() }
    private fun openPanel() {
        compose.onNodeWithText(s(R.string.tutorial_action_skip)).performClick()
        vm.showThemeSelector = true
    }
    private fun stored() = PreferencesRepository(ctx).mapStyle
    private fun layerColor(json: String, id: String, property: String) = JSONObject(json).getJSONArray("layers")
        .let { layers -> (0 until layers.length()).map(layers::getJSONObject).first { it.getString("id") == id } }
        .getJSONObject("paint").getString(property)

    @Test
    fun eachStyleSetsTheMapStyleAndAppThemeAndSurvivesARestart() {
        openPanel()
        val liberty = System.getProperty("roadtripradar.endpoint") + "/styles/liberty"
        for ((style, uri, dark) in listOf(Triple(DARK, "asset://dark.json", true), Triple(LIBERTY, liberty, false),
            Triple(COLOR_DARK, "asset://dark_small_roads.json", true), Triple(CUSTOM_DARK, "asset://dark.json", true),
            Triple(CUSTOM_LIGHT, liberty, false), Triple(AUTO, liberty, false))) {
            card(style)
            assertEquals(style, stored())
            assertEquals(uri, resolvedStyleUri(stored(), ctx))
            assertEquals(dark, isDarkForAppTheme(stored(), ctx))
        }
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals("asset://dark.json", resolvedStyleUri(AUTO, ctx))
        card(COLOR_DARK)
        compose.activityRule.scenario.recreate()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(s(R.string.theme_current)))
        compose.onNode(hasText(s(R.string.style_dark_small_roads)) and hasText(s(R.string.theme_current))).assertExists()
    }

    @Test
    fun customDarkFromDarkIsRecolouredSavedExportedSharedAndDeleted() {
        openPanel()
        click(R.string.style_dark)
        click(R.string.theme_customize_maputnik)
        assertEquals(DARK.maputnikUrl, shadowOf(app.context).nextStartedActivity.dataString)
        click(R.string.theme_use_as_custom_dark_base)
        waitFor { stored() == CUSTOM_DARK }
        icon(R.string.cd_edit_colors)
        compose.onNode(hasSetTextAction() and hasText(s(R.string.color_category_water))).performTextReplacement("#123456")
        click(R.string.action_save)
        waitFor { vm.customThemeVersion == 2 }
        val file = File(Uri.parse(resolvedStyleUri(CUSTOM_DARK, ctx)).path!!)
        assertEquals("#123456", layerColor(file.readText(), "water", "fill-color"))

        val download = ByteArrayOutputStream()
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), download)
        icon(R.string.cd_save_json_downloads)
        assertEquals(s(R.string.theme_saved_to_downloads), ShadowToast.getTextOfLatestToast())
        assertEquals("#123456", layerColor(download.toString(), "water", "fill-color"))

        icon(R.string.action_share)
        val send = shadowOf(app.context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("ca.evletia.roadtripradar.fileprovider",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        icon(R.string.cd_delete_custom_theme)
        click(R.string.action_ok)
        assertFalse(file.exists())
        assertEquals("asset://dark.json", resolvedStyleUri(CUSTOM_DARK, ctx))
    }

    @Test
    fun customLightCreatedFromLibertyRefusesBadImports() {
        openPanel()
        card(CUSTOM_LIGHT)
        icon(R.string.cd_edit_colors)
        // The editor offers the built-ins in a dialog over the panel's own cards.
        compose.onAllNodes(hasText(s(R.string.style_liberty)) and hasClickAction()).onLast().performClick()
        waitFor { vm.hasCustomTheme(CUSTOM_LIGHT) }
        click(R.string.action_cancel)
        val libertyBackground = layerColor(File(Uri.parse(resolvedStyleUri(CUSTOM_LIGHT, ctx)).path!!).readText(), "background", "background-color")
        for ((content, error) in listOf("not json" to R.string.theme_import_error_not_json,
            """{"version": 8, "sources": {}}""" to R.string.theme_import_error_missing_layers)) {
            click(R.string.theme_overwrite_custom_light)
            click(R.string.action_ok)
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            val uri = Uri.parse("content://picked/$error")
            shadowOf(ctx.contentResolver).registerInputStream(uri, content.byteInputStream())
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            waitFor { vm.customThemeImportError != null }
            compose.onNodeWithText(s(error)).assertExists()
            click(R.string.action_ok)
        }
        // A refused file leaves the theme as it was.
        assertEquals(libertyBackground, layerColor(vm.customThemeRepo.readThemeJson(CUSTOM_LIGHT)!!, "background", "background-color"))
    }
}
