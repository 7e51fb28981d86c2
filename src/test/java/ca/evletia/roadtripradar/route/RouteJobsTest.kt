package ca.evletia.roadtripradar.route

import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.recyclerview.widget.RecyclerView
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.location.LocationAppTest
import ca.evletia.roadtripradar.model.formatDistanceLabel
import ca.evletia.roadtripradar.ui.RouteEditorAdapter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.spatialk.geojson.Position
import org.maplibre.spatialk.turf.measurement.distance
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Dropped pins, the route, the nav widget and the route editor, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class RouteJobsTest : LocationAppTest() {
    private val driver = Position(longitude = -75.75, latitude = 45.40)
    private fun str(id: Int, vararg args: Any) = app.context.getString(id, *args)
    private fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess
    }
    private fun stops() = vm.waypoints.map { it.position }
    private fun arrow(cd: String) = compose.onAllNodesWithContentDescription(cd).onFirst()

    private fun driveTo(p: Position) {
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.FUSED_PROVIDER).apply {
                latitude = p.latitude; longitude = p.longitude; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        compose.waitForIdle()
    }

    /** Long-presses the map at ([x], [y]), waits for the stub's address in the popup, picks [action]. */
    private fun dropPin(x: Float, y: Float, action: Int) {
        val map = compose.onAllNodes(isRoot()).onFirst()
        map.performTouchInput { down(Offset(x, y)) }
        idle(1_000)
        map.performTouchInput { up() }
        compose.onNodeWithText(str(R.string.dropped_pin_title)).assertExists()
        try { waitFor("Ontario, Canada") } catch (e: Throwable) {
            println("DBG poi=${vm.tappedPoi} user=${vm.userPositionForSearch} r=" + kotlinx.coroutines.runBlocking { ca.evletia.roadtripradar.data.Nominatim.reverse(vm.tappedPoi!!.position) })
            Thread.getAllStackTraces().filter { it.key.name.startsWith("DefaultDispatcher") }.forEach { (th, st) -> println("DBG TH ${th.name} ${th.state} " + st.take(12).joinToString(" | ")) }
            println("DBG requests " + ca.evletia.roadtripradar.stubs.StubServer.requests)
            println("DBG looper " + shadowOf(getMainLooper()).isIdle + " next=" + shadowOf(getMainLooper()).nextScheduledTaskTime)
            fun t(n: androidx.compose.ui.semantics.SemanticsNode): List<String> = (n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { "<" + it.text + ">" }) + n.children.flatMap { t(it) }
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println("DBG ROOT " + t(it)) }
            throw e
        }
        compose.onNodeWithText(str(action)).performClick()
        compose.waitForIdle()
    }

    private fun twoStopRoute() {
        driveTo(driver)
        dropPin(160f, 300f, R.string.action_navigate_here)
        dropPin(160f, 200f, R.string.action_add_to_end)
        assertEquals(2, vm.waypoints.size)
    }

    @Test
    fun droppedPinsMakeARouteThatTheNavWidgetShows() {
        twoStopRoute()
        node(R.string.cd_direction_to_target).assertExists()
        compose.onNodeWithText(str(R.string.waypoint_unnamed, 1)).assertExists()
        compose.onNodeWithText(str(R.string.route_stop_count_plural, 2)).assertExists()
        compose.onNodeWithText(formatDistanceLabel(distance(driver, stops()[0]), true)).assertExists()
    }

    @Test
    fun arrowsStepTheActiveStopAndArrivalAdvancesIt() {
        twoStopRoute()
        arrow("Next stop").performClick()
        compose.onNodeWithText(str(R.string.waypoint_unnamed, 2)).assertExists()
        arrow("Next stop").assertIsNotEnabled()
        arrow("Previous stop").performClick()
        arrow("Previous stop").assertIsNotEnabled()
        driveTo(stops()[0])
        compose.onNodeWithText(str(R.string.waypoint_unnamed, 2)).assertExists()
    }

    @Test
    fun editorSetsActiveReordersRemovesAndClearsAfterAsking() {
        twoStopRoute()
        val (first, second) = stops()
        node(R.string.cd_direction_to_target).performClick()
        waitFor(str(R.string.route_editor_title))
        lateinit var list: RecyclerView
        onView(isAssignableFrom(RecyclerView::class.java)).inRoot(isDialog()).check { v, _ -> list = v as RecyclerView }
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i) as RouteEditorAdapter.RowHolder
        assertEquals(2, list.adapter!!.itemCount)
        row(1).itemView.performClick()
        assertEquals(1, vm.activeIndex)
        // Drag row 1 over row 2, then drop.
        val drag = (list.adapter as RouteEditorAdapter).itemTouchCallback
        drag.onMove(list, row(0), row(1))
        drag.clearView(list, row(1))
        assertEquals(listOf(second, first), stops())
        compose.waitForIdle()
        row(1).remove.performClick()
        assertEquals(listOf(second), stops())
        val clear = str(R.string.route_clear)
        compose.onNodeWithText(clear).performClick()
        compose.onNodeWithText(str(R.string.route_clear_confirm_cancel)).performClick()
        assertEquals(1, vm.waypoints.size)
        compose.onNodeWithText(clear).performClick()
        compose.onAllNodesWithText(clear).onLast().performClick()
        compose.waitForIdle()
        assertEquals(0, vm.waypoints.size)
    }
}
