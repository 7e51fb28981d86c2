/*
 * Drives nearby-place loading and place search through MainActivity against StubServer, checking
 * both the screen and the requests the server logged. A TestWatcher chained outside AppRule writes
 * the POI preferences and the finished map tour before launch, and reads the test name to decide
 * autoload. Loading works per map cell: cells are asked nearest the camera first, one search per
 * enabled category, failed cells can be retried alone, and enabling a category fetches only that
 * one. waitFor idles Robolectric's main looper on each poll so work posted to it runs while the
 * condition is checked.
 */
package ca.evletia.roadtripradar.poi

import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import ca.evletia.roadtripradar.AppRule
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.model.formatDistanceLabel
import ca.evletia.roadtripradar.stubs.StubServer
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.viewmodel.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.maplibre.spatialk.geojson.Position
import org.maplibre.spatialk.turf.measurement.distance
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Nearby places (job 11) and place search (job 12) through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PoiJobsTest {
    private val app = AppRule()
    /** Fuel and chargers on before launch; autoload too unless the test's name starts "manual". */
    private val prefs = object : TestWatcher() {
        // Runs as each test starts, before AppRule's statement launches the activity, because the
        // chain puts this watcher outside.
        override fun starting(d: Description) = PreferencesRepository(app.context).run {
            enabledPoiCategories = setOf("fuel", "charging station")
            // Both tests named "manual..." launch with autoload off; the first test launches with
            // it on.
            autostartPoiLoadingOnLaunch = !d.methodName.startsWith("manual")
            completedTutorials = setOf(TutorialGroup.MAP.name) // the map tour would cover the retry pill
        }
    }
    /**
     * Order matters: prefs must wrap app so its preferences are in place at launch.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(prefs).around(app)
    private val compose get() = app.compose
    /**
     * Lazy, so the model is taken once, after the activity exists; no test here recreates the
     * activity.
     */
    private val vm by lazy { ViewModelProvider(compose.activity, MapViewModelFactory(compose.activity))[MapViewModel::class.java] }

    private fun label(id: Int) = compose.onNodeWithText(app.context.getString(id))
    /**
     * Waits up to 30 s, idling the main looper before each check.
     */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(getMainLooper()).idle(); done() }
    private fun searches() = StubServer.requests.filter { it.startsWith("/search") }
    private fun names() = vm.nearbyPois.map { it.name }
    /**
     * Builds the Position in longitude, latitude order, as the distance checks need.
     */
    private fun camera() = vm.pendingCameraInfo!!.let { Position(it.lon, it.lat) }

    @Test
    fun autoloadOnLaunchLoadsCellsNearestFirstAndShowsPlaces() {
        // Autoload starts on its own; the loading flag and the remaining cell count are caught
        // mid-run.
        waitFor { vm.isLoadingPois }
        assertTrue(vm.cellsRemaining > 0)
        label(R.string.loading_areas).assertExists()
        waitFor { !vm.isLoadingPois }
        assertEquals(0, vm.cellsRemaining)
        // Each cell asks once per enabled category, nearest the camera first.
        val boxes = searches().map { u ->
            val (w, n, e, s) = u.substringAfter("viewbox=").substringBefore('&').split(',').map { it.toDouble() }
            Position((w + e) / 2, (n + s) / 2)
        }
        val d = boxes.map { distance(camera(), it) }
        // An already sorted list means the cells nearest the camera were asked first.
        assertEquals(d.sorted(), d)
        // Two categories are enabled, so each distinct box appears twice: 5 cells give 10
        // searches.
        assertEquals(2 * boxes.distinct().size, boxes.size)
        assertTrue(names().containsAll(listOf("Esso", "FLO Kent Street")) && "Lighthouse Grill" !in names())
    }

    @Test
    fun manualLoadFailsRetriesOnlyWhatIsMissingAndClears() {
        waitFor { vm.pendingCameraInfo != null }
        // No search before the manual load confirms that autoload is off.
        assertTrue("autoload off", searches().isEmpty())
        // All fetches fail: each cell stops at its first failure and is outlined; the retry pill shows.
        StubServer.failPaths += "/search"
        compose.runOnUiThread { vm.openPoiCategoryPicker() }
        label(R.string.action_search_visible_area).performClick()
        waitFor { !vm.isLoadingPois && vm.hasFailedCells }
        val cells = vm.failedCellBounds.size
        // With every search failing, each cell stops after its first request, so the request count
        // equals the number of failed cells.
        assertEquals(cells, searches().size)
        StubServer.run { failPaths.clear(); requests.clear() }
        label(R.string.fab_retry_failed).performClick()
        waitFor { !vm.isLoadingPois }
        assertFalse(vm.hasFailedCells)
        // The retry asks every failed cell again for both categories: 3 failed cells give 6
        // searches.
        assertEquals(2 * cells, searches().size)
        // Loaded cells are not asked again; a newly enabled category is fetched alone.
        StubServer.requests.clear()
        compose.runOnUiThread { vm.togglePoiCategory("rest area"); vm.loadVisibleArea() }
        waitFor { !vm.isLoadingPois }
        // Loaded categories are skipped, so the newly enabled one is asked once per cell and every
        // query is for "rest area".
        assertTrue(searches().size == cells && searches().all { "q=rest+area" in it })
        assertTrue(names().containsAll(listOf("Esso", "Vars Rest Area")))
        compose.runOnUiThread { vm.openPoiCategoryPicker() }
        // The picker shows the number of loaded places, matching the size of the model's list.
        compose.onNodeWithText(app.context.getString(R.string.poi_count, vm.nearbyPois.size)).assertExists()
        label(R.string.action_clear_places).performClick()
        assertTrue(vm.nearbyPois.isEmpty())
    }

    @Test
    fun manualSearchListsNearestFirstAndFliesToThePick() {
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.FUSED_PROVIDER).apply {
                latitude = 45.3088; longitude = -75.8987; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        waitFor { vm.userPositionForSearch != null }
        compose.runOnUiThread { vm.openPoiSearch() }
        val field = compose.onNode(hasSetTextAction())
        // Submitting an empty field must send no request.
        field.performImeAction()
        compose.waitForIdle()
        assertTrue("an empty query searches nothing", searches().isEmpty())
        field.performTextInput("Ottawa")
        field.performImeAction()
        waitFor { !vm.isPoiSearching }
        val results = vm.poiSearchResults!!
        val d = results.map { it.distance!! }
        // Results carry their distance from the driver's fix and come sorted by it.
        assertTrue(results.size > 3 && d == d.sorted())
        assertEquals("Kanata", results[0].name)
        // More than one node may carry the metric distance text, so only the first is checked.
        compose.onAllNodesWithText(formatDistanceLabel(d[0], true))[0].assertExists()
        compose.onNodeWithText(results[0].subtitle).assertExists()
        // The pick (not where the driver is) opens its popup; the camera flies there.
        val pick = results[1]
        compose.onNodeWithText(pick.name).performClick()
        compose.waitForIdle()
        assertEquals(MapViewModel.TappedPoiOrigin.Search to pick.name, vm.tappedPoiOrigin to vm.tappedPoi?.name)
        assertFalse(vm.showPoiSearch)
        // The camera moves to the picked place rather than to the driver.
        assertEquals(pick.position.latitude, camera().latitude, 1e-6)
        assertEquals(pick.position.longitude, camera().longitude, 1e-6)
    }
}
