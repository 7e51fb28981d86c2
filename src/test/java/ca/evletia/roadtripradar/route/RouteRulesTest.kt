/*
 * Drives a view model built by its factory through route edits and checks the resulting stop
 * order, the active stop and the actions a popup offers. Each stop is a long-press position at(n)
 * whose longitude encodes n, and stops() decodes the route back to those numbers, so every
 * expectation reads as a list of small integers. route() builds a route whose first stop becomes
 * the target.
 */
package ca.evletia.roadtripradar.route

import androidx.test.core.app.ApplicationProvider.getApplicationContext
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModelFactory
import ca.evletia.roadtripradar.viewmodel.MapViewModel.RouteAction.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.spatialk.geojson.Position
import org.robolectric.RobolectricTestRunner

/** The route's insert, replace, remove and advance rules, and the popup actions each state offers. */
@RunWith(RobolectricTestRunner::class)
class RouteRulesTest {
    private val vm = MapViewModelFactory(getApplicationContext()).create(MapViewModel::class.java)

    /** Stops 780 m apart. */
    private fun at(n: Int) = Position(-75.7 + n / 100.0, 45.42)
    private fun drop(n: Int, action: MapViewModel.RouteAction) {
        vm.poiFromLongPress = at(n)
        vm.runRouteAction(action)
    }
    private fun route(vararg ns: Int) = ns.forEachIndexed { i, n -> drop(n, if (i == 0) NavigateHere else AddToEnd) }
    /**
     * Inverts at(): the stop at -75.67 gives round(0.03 * 100) = 3, and the rounding absorbs
     * floating-point error in the sum.
     */
    private fun stops() = vm.waypoints.map { Math.round((it.position.longitude + 75.7) * 100).toInt() }
    private fun active() = stops()[vm.activeIndex!!]

    @Test
    fun insertAndReplaceFollowTheActiveStop() {
        drop(1, NavigateHere)
        vm.poiFromLongPress = at(2)
        // With one stop "after", "before", "before final" and "replace last" would repeat others.
        assertEquals(listOf(NavigateHere, AddToStart, AddToEnd, ReplaceActive, ClearTarget), vm.popupRouteActions())
        vm.runRouteAction(AddToEnd)
        assertEquals(listOf(1, 2), stops())
        drop(3, InsertBeforeFinal)
        assertEquals(listOf(1, 3, 2), stops())
        assertEquals(1, active())
        // AddAfterActive puts 4 right after the active 1, giving 1, 4, 3, 2, and AddToStart then
        // prepends 5 without moving the target.
        drop(4, AddAfterActive)
        drop(5, AddToStart)
        assertEquals(listOf(5, 1, 4, 3, 2), stops())
        // InsertBeforeActive places 6 just before 1 and makes it the target. ReplaceActive then
        // swaps 6 for 7, ReplaceLast swaps the final 2 for 8, and NavigateHere afterwards drops
        // every other stop.
        drop(6, InsertBeforeActive)
        assertEquals(6, active())
        drop(7, ReplaceActive)
        drop(8, ReplaceLast)
        assertEquals(listOf(5, 7, 1, 4, 3, 8), stops())
        assertEquals(7, active())
        drop(9, NavigateHere)
        assertEquals(listOf(9), stops())
    }

    @Test
    fun steppingStopsAtTheEndsAndRemovalMovesTheTarget() {
        route(1, 2, 3)
        vm.regressActiveWaypoint()
        assertEquals(1, active())
        // Regressing at the first stop stays put, and three advances from stop 1 halt at the last
        // stop 3 rather than wrapping.
        repeat(3) { vm.advanceActiveWaypoint() }
        assertEquals(3, active())
        // Removing the active final stop moves the target to the stop before it.
        vm.removeWaypoint(vm.activeWaypoint!!.id)
        assertEquals(2, active())
        vm.removeWaypoint(vm.activeWaypoint!!.id)
        assertEquals(1, active())
    }

    @Test
    fun arrivalWithinTheThresholdAdvancesOnlyWhenEnabled() {
        route(1, 2)
        vm.autoAdvanceThresholdM = 100
        // Neither this fix, outside the 100 m threshold, nor the exact fix sent while disabled may
        // advance, as the check below shows.
        vm.maybeAutoAdvance(Position(-75.69, 45.4212)) // 130 m off
        vm.autoAdvanceEnabled = false
        vm.maybeAutoAdvance(at(1))
        assertEquals(1, active())
        vm.autoAdvanceEnabled = true
        vm.maybeAutoAdvance(Position(-75.69, 45.4205)) // 55 m off
        assertEquals(2, active())
    }

    @Test
    fun aStopsPopupOffersItsOwnActions() {
        route(1, 2)
        val second = vm.waypoints[1].id
        vm.showWaypointPopup(second)
        // A popup on a stop that is not the target offers NavigateHere; once that stop is the
        // target, only removal and clearing remain.
        assertEquals(listOf(NavigateHere, RemoveWaypoint, ClearTarget), vm.popupRouteActions())
        vm.runRouteAction(NavigateHere)
        assertEquals(2, active())
        vm.showWaypointPopup(second)
        assertEquals(listOf(RemoveWaypoint, ClearTarget), vm.popupRouteActions())
        vm.runRouteAction(RemoveWaypoint)
        assertEquals(listOf(1), stops())
    }
}
