package ca.evletia.roadtripradar.poi

import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import ca.evletia.roadtripradar.AppRule
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.model.formatDistanceLabel
import ca.evletia.roadtripradar.stubs.StubServer
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModelFactory
import java.time.Duration
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.maplibre.spatialk.geojson.Position
import org.maplibre.spatialk.turf.measurement.distance
import org.maplibre.spatialk.units.International
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Robolectric's legacy bitmaps lack the DisplayMetrics+ColorSpace factory every Compose ImageBitmap uses. */
@org.robolectric.annotation.Implements(android.graphics.Bitmap::class)
class ShadowComposeBitmap : org.robolectric.shadows.ShadowLegacyBitmap() {
    companion object {
        @JvmStatic @org.robolectric.annotation.Implementation
        fun createBitmap(d: android.util.DisplayMetrics?, w: Int, h: Int, c: android.graphics.Bitmap.Config, a: Boolean, cs: android.graphics.ColorSpace): android.graphics.Bitmap =
            android.graphics.Bitmap.createBitmap(w, h, c, a, cs)
    }
}

/** Nearby places (job 11) and place search (job 12) through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [ShadowComposeBitmap::class])
class PoiJobsTest {
    private val app = AppRule()
    /** Fuel and chargers are enabled before launch; autoload stays on unless the test's name says "manual". */
    private val prefs = object : TestWatcher() {
        override fun starting(d: Description) = PreferencesRepository(app.context).run {
            enabledPoiCategories = setOf("fuel", "charging station")
            autostartPoiLoadingOnLaunch = !d.methodName.startsWith("manual")
            completedTutorials = setOf(TutorialGroup.MAP.name) // the map tour would cover the retry pill
        }
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(prefs).around(app)
    private val compose get() = app.compose
    private val vm: MapViewModel by lazy {
        ViewModelProvider(compose.activity, MapViewModelFactory(compose.activity))[MapViewModel::class.java]
    }

    private fun label(id: Int) = compose.onNodeWithText(app.context.getString(id))
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(getMainLooper()).idle(); done() }
    private fun searches() = StubServer.requests.filter { it.startsWith("/search") }
    private fun names() = vm.nearbyPois.map { it.name }
    private fun boxCentre(uri: String): Position {
        val (w, n, e, s) = uri.substringAfter("viewbox=").substringBefore('&').split(',').map { it.toDouble() }
        return Position((w + e) / 2, (n + s) / 2)
    }

    @Test
    fun autoloadOnLaunchLoadsCellsNearestFirstAndShowsPlaces() {
        waitFor { vm.isLoadingPois }
        assertTrue(vm.cellsRemaining > 0)
        assertTrue(vm.poiLoadBounds != null)
        label(R.string.loading_areas).assertExists()
        waitFor { !vm.isLoadingPois }
        assertEquals(0, vm.cellsRemaining)
        assertEquals(null, vm.poiLoadBounds)
        // Each cell asks once per category, and the cells go out nearest the camera first.
        val cam = vm.pendingCameraInfo!!.let { Position(it.lon, it.lat) }
        val metres = searches().map { distance(cam, boxCentre(it)).toDouble(International.Meters) }
        assertEquals(metres.sorted(), metres)
        assertEquals(2 * searches().map { boxCentre(it) }.distinct().size, metres.size)
        assertTrue(names().containsAll(listOf("Esso", "Shell", "FLO Kent Street", "Tesla Supercharger")))
        // Only the enabled categories are fetched and shown.
        assertFalse("Lighthouse Grill" in names())
        // A tap on a place opens its popup and flies there (the stand-in projects Web Mercator, 512 dp tiles).
        val c = vm.pendingCameraInfo!!
        val esso = vm.nearbyPois.first { it.name == "Esso" }.position
        val world = 512 * 2.0.pow(c.zoom)
        fun mercY(lat: Double) = ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / (2 * PI)
        val size = compose.onRoot().fetchSemanticsNode().size
        val at = Offset((size.width / 2 + (esso.longitude - c.lon) / 360 * world).toFloat(),
            (size.height / 2 - (mercY(esso.latitude) - mercY(c.lat)) * world).toFloat())
        compose.onRoot().performTouchInput { click(at) }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitForIdle()
        assertEquals(MapViewModel.TappedPoiOrigin.NearbyPlace, vm.tappedPoiOrigin)
        assertEquals(vm.tappedPoi!!.position.latitude, vm.pendingCameraInfo!!.lat, 1e-6)
        compose.runOnUiThread { vm.openPoiCategoryPicker() }
        compose.onNodeWithText(app.context.getString(R.string.poi_count, vm.nearbyPois.size)).assertExists()
    }

    @Test
    fun manualLoadFailsRetriesOnlyWhatIsMissingAndClears() {
        waitFor { vm.pendingCameraInfo != null }
        assertTrue("no autoload when unset", searches().isEmpty())
        // Every fetch fails: each cell is outlined and the retry pill shows.
        StubServer.failPaths += "/search"
        compose.runOnUiThread { vm.openPoiCategoryPicker() }
        label(R.string.action_search_visible_area).performClick()
        waitFor { !vm.isLoadingPois && vm.hasFailedCells }
        // A cell stops at its first failed fetch.
        val cells = vm.failedCellBounds.size
        assertEquals(cells, searches().size)
        assertTrue(vm.nearbyPois.isEmpty())
        StubServer.failPaths.clear()
        StubServer.requests.clear()
        label(R.string.fab_retry_failed).performClick()
        waitFor { !vm.isLoadingPois }
        assertFalse(vm.hasFailedCells)
        assertEquals(2 * cells, searches().size)
        assertTrue("Esso" in names())
        // Loaded cells are not asked again; a newly enabled category is fetched alone.
        StubServer.requests.clear()
        compose.runOnUiThread { vm.togglePoiCategory("rest area"); vm.loadVisibleArea() }
        waitFor { !vm.isLoadingPois }
        assertEquals(cells, searches().size)
        assertTrue(searches().all { "q=rest+area" in it })
        assertTrue("Vars Rest Area" in names())
        compose.runOnUiThread { vm.clearPlaces() }
        assertTrue(vm.nearbyPois.isEmpty())
        assertFalse(vm.hasFailedCells)
    }

    @Test
    fun manualSearchListsNearestFirstWithDistancesAndOpensThePopup() {
        val fix = Location(LocationManager.FUSED_PROVIDER).apply {
            latitude = 45.3088; longitude = -75.8987; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitFor { vm.userPositionForSearch != null }
        compose.runOnUiThread { vm.openPoiSearch() }
        val field = compose.onNode(hasSetTextAction())
        field.performImeAction()
        compose.waitForIdle()
        assertTrue("an empty query searches nothing", searches().isEmpty())
        field.performTextInput("Ottawa")
        field.performImeAction()
        waitFor { !vm.isPoiSearching }
        val results = vm.poiSearchResults
        assertTrue(results.size > 3)
        val metres = results.map { it.distance!!.toDouble(International.Meters) }
        assertEquals(metres.sorted(), metres)
        // From Kanata, Kanata itself comes before downtown Ottawa.
        assertEquals("Kanata", results.first().name)
        compose.onAllNodesWithText(formatDistanceLabel(results.first().distance!!, true))[0].assertExists()
        compose.onNodeWithText(results.first().subtitle).assertExists()
        compose.onNodeWithText("Kanata").performClick()
        assertEquals("Kanata", vm.tappedPoi?.name)
        assertEquals(MapViewModel.TappedPoiOrigin.Search, vm.tappedPoiOrigin)
        assertFalse(vm.showPoiSearch)
    }
}
