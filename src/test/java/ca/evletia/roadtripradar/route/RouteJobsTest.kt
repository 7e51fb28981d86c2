/*
 * Builds a route from pins dropped by long press and checks, through MainActivity, the navigation
 * widget, stepping between stops, and the route editor dialog. Each test first sends a fix at the
 * driver's position, then drops two pins: the first starts navigation to it and the second is
 * appended, so the route holds two unnamed stops in that order. The stub server supplies each
 * pin's address, and the pin's action is tapped only once that address shows. The editor's list is
 * a RecyclerView in a dialog, reached through Espresso and driven through its adapter's drag
 * callback.
 */
package ca.evletia.roadtripradar.route

import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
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

/** Dropped pins, nav widget, route stepping and the route editor, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class RouteJobsTest : LocationAppTest() {
    /**
     * The fix is sent here, so distances to the stops are measured from this point.
     */
    private val driver = Position(-75.75, 45.4)
    private fun str(id: Int, vararg args: Any) = app.context.getString(id, *args)
    private fun text(id: Int, vararg args: Any) = compose.onNodeWithText(str(id, *args))
    private fun stops() = vm.waypoints.map { it.position }
    /**
     * Several nodes can share an arrow's description, so the first is used.
     */
    private fun arrow(cd: String) = compose.onAllNodesWithContentDescription(cd).onFirst()

    private fun driveTo(p: Position) {
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.FUSED_PROVIDER).apply {
                latitude = p.latitude; longitude = p.longitude; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        compose.waitForIdle()
    }

    /** A long press at ([x], [y]); once the stub's address shows, [action]. */
    private fun dropPin(x: Float, y: Float, action: Int) {
        val map = compose.onAllNodes(isRoot()).onFirst()
        // A press held while the main looper advances 1 s makes a long press, which drops a pin.
        map.performTouchInput { down(Offset(x, y)) }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        map.performTouchInput { up() }
        text(R.string.dropped_pin_title).assertExists()
        // Polls for up to 10 s, settling compose each time, until the stub's address shows in the
        // pin card.
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            runCatching { compose.onNodeWithText("Ontario, Canada", substring = true).assertExists() }.isSuccess
        }
        text(action).performClick()
        compose.waitForIdle()
    }

    private fun twoStopRoute() {
        driveTo(driver)
        // Screen points 160, 300 and 160, 200 give two distinct places, the second higher on
        // screen.
        dropPin(160f, 300f, R.string.action_navigate_here)
        dropPin(160f, 200f, R.string.action_add_to_end)
    }

    @Test
    fun droppedPinsMakeARouteThatTheNavWidgetShows() {
        twoStopRoute()
        node(R.string.cd_direction_to_target).assertExists()
        // The widget names the active unnamed stop by its number and counts both stops.
        text(R.string.waypoint_unnamed, 1).assertExists()
        text(R.string.route_stop_count_plural, 2).assertExists()
        // The shown distance runs from the driver to the first stop, formatted in metric.
        compose.onNodeWithText(formatDistanceLabel(distance(driver, stops()[0]), true)).assertExists()
    }

    @Test
    fun arrowsStepTheActiveStopAndArrivalAdvancesIt() {
        twoStopRoute()
        arrow("Next stop").performClick()
        text(R.string.waypoint_unnamed, 2).assertExists()
        // At the last stop Next is disabled; at the first, Previous is.
        arrow("Next stop").assertIsNotEnabled()
        arrow("Previous stop").performClick()
        arrow("Previous stop").assertIsNotEnabled()
        // Reaching the first stop moves the active stop on to the second without a tap.
        driveTo(stops()[0])
        text(R.string.waypoint_unnamed, 2).assertExists()
    }

    @Test
    fun editorSetsActiveReordersRemovesAndClearsAfterAsking() {
        twoStopRoute()
        val (first, second) = stops()
        // Tapping the direction widget opens the route editor.
        node(R.string.cd_direction_to_target).performClick()
        text(R.string.route_editor_title).assertExists()
        lateinit var list: RecyclerView
        // The editor is a view-based dialog, so its RecyclerView is taken from the dialog root
        // with Espresso.
        onView(isAssignableFrom(RecyclerView::class.java)).inRoot(isDialog()).check { v, _ -> list = v as RecyclerView }
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i) as RouteEditorAdapter.RowHolder
        assertEquals(2, list.adapter!!.itemCount)
        // Tapping a row makes that stop active: row 1 gives index 1.
        row(1).itemView.performClick()
        assertEquals(1, vm.activeIndex)
        val drag = (list.adapter as RouteEditorAdapter).itemTouchCallback
        // onMove swaps the rows and clearView ends the drag; the new order is checked only after
        // both.
        drag.onMove(list, row(0), row(1))
        drag.clearView(list, row(1))
        assertEquals(listOf(second, first), stops())
        compose.waitForIdle()
        // After the swap, row 1 holds the original first stop, so removing it leaves only the
        // second.
        row(1).remove.performClick()
        assertEquals(listOf(second), stops())
        text(R.string.route_clear).performClick()
        text(R.string.route_clear_confirm_cancel).performClick()
        assertEquals(1, vm.waypoints.size)
        text(R.string.route_clear).performClick()
        // The confirming button has the same label as Clear, so the last match is clicked.
        compose.onAllNodesWithText(str(R.string.route_clear)).onLast().performClick()
        compose.waitForIdle()
        assertEquals(0, vm.waypoints.size)
    }
}
