package ca.evletia.roadtripradar.route

import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import ca.evletia.roadtripradar.AppRule
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.model.formatDistanceLabel
import ca.evletia.roadtripradar.ui.RouteEditorAdapter
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModelFactory
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.spatialk.geojson.Position
import org.maplibre.spatialk.turf.measurement.distance
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Dropped pins, the route, the nav widget and the route editor, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class RouteJobsTest {
    @get:Rule val app = AppRule()
    private val compose get() = app.compose
    private val vm by lazy {
        ViewModelProvider(compose.activity, MapViewModelFactory(compose.activity))[MapViewModel::class.java]
    }
    private val driver = Position(longitude = -75.75, latitude = 45.40)

    private fun str(id: Int, vararg args: Any) = app.context.getString(id, *args)
    private fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun shown(text: String) = runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess
    private fun waitFor(text: String) = compose.waitUntil(10_000) { idle(); shown(text) }
    private fun stopNames() = vm.waypoints.map { it.position }

    private fun driveTo(p: Position) {
        val fix = Location(LocationManager.FUSED_PROVIDER).apply {
            latitude = p.latitude; longitude = p.longitude; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        compose.waitForIdle()
    }

    /** Long-presses the map at ([x], [y]) px, waits for the popup's address, then picks [action]. */
    private fun dropPin(x: Float, y: Float, action: Int) {
        val map = compose.onAllNodes(isRoot()).onFirst()
        map.performTouchInput { down(Offset(x, y)) }
        idle(1_000)
        map.performTouchInput { up() }
        waitFor(str(R.string.dropped_pin_title))
        waitFor("Ontario")
        compose.onNodeWithText(str(action)).performClick()
        compose.waitForIdle()
    }

    /** Two dropped pins: navigate to the first, add the second at the end. */
    private fun twoStopRoute() {
        compose.onNodeWithText(str(R.string.tutorial_action_skip)).performClick()
        driveTo(driver)
        dropPin(160f, 300f, R.string.action_navigate_here)
        dropPin(160f, 200f, R.string.action_add_to_end)
        assertEquals(2, vm.waypoints.size)
    }

    @Test
    fun droppedPinsMakeARouteThatTheNavWidgetShows() {
        twoStopRoute()
        compose.onNodeWithContentDescription(str(R.string.cd_direction_to_target)).assertExists()
        compose.onNodeWithText(str(R.string.waypoint_unnamed, 1)).assertExists()
        compose.onNodeWithText(str(R.string.route_stop_count_plural, 2)).assertExists()
        compose.onNodeWithText(formatDistanceLabel(distance(driver, vm.waypoints[0].position), true)).assertExists()
    }

    @Test
    fun arrowsStepTheActiveStopAndArrivalAdvancesIt() {
        twoStopRoute()
        compose.onNodeWithContentDescription("Next stop").performClick()
        compose.onNodeWithText(str(R.string.waypoint_unnamed, 2)).assertExists()
        compose.onNodeWithContentDescription("Next stop").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Previous stop").performClick()
        compose.onNodeWithContentDescription("Previous stop").assertIsNotEnabled()
        // Arriving at stop 1 makes stop 2 the target.
        driveTo(vm.waypoints[0].position)
        waitFor(str(R.string.waypoint_unnamed, 2))
        assertEquals(1, vm.activeIndex)
    }

    @Test
    fun editorSetsActiveReordersRemovesAndClearsAfterAsking() {
        twoStopRoute()
        val (first, second) = stopNames()
        compose.onNodeWithContentDescription(str(R.string.cd_direction_to_target)).performClick()
        waitFor(str(R.string.route_editor_title))
        lateinit var list: RecyclerView
        onView(isAssignableFrom(RecyclerView::class.java)).check { v, _ -> list = v as RecyclerView }
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i) as RouteEditorAdapter.RowHolder
        assertEquals(2, list.adapter!!.itemCount)
        row(1).itemView.performClick()
        assertEquals(1, vm.activeIndex)
        // A drag over the next row, then the drop.
        val drag = (list.adapter as RouteEditorAdapter).itemTouchCallback
        drag.onMove(list, row(0), row(1))
        drag.clearView(list, row(1))
        assertEquals(listOf(second, first), stopNames())
        compose.waitForIdle()
        row(1).remove.performClick()
        assertEquals(listOf(second), stopNames())
        compose.waitForIdle()
        compose.onNodeWithText(str(R.string.route_clear)).performClick()
        waitFor(str(R.string.route_clear_confirm_title))
        compose.onNodeWithText(str(R.string.route_clear_confirm_cancel)).performClick()
        assertEquals(1, vm.waypoints.size)
        compose.onNodeWithText(str(R.string.route_clear)).performClick()
        waitFor(str(R.string.route_clear_confirm_title))
        compose.onAllNodesWithText(str(R.string.route_clear)).onLast().performClick()
        compose.waitForIdle()
        assertEquals(0, vm.waypoints.size)
    }
}
