package ca.evletia.roadtripradar.route

import androidx.test.core.app.ApplicationProvider
import ca.evletia.roadtripradar.data.CustomThemeRepository
import ca.evletia.roadtripradar.data.OpenMeteoRepository
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModel.RouteAction.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.spatialk.geojson.Position
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The route's insert, replace, remove and advance rules, and which popup actions each state offers. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RouteRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val vm = MapViewModel(ctx, PreferencesRepository(ctx), CustomThemeRepository(ctx), OpenMeteoRepository())

    /** Stop n sits n hundredths of a degree east (about 790 m apart at this latitude). */
    private fun at(n: Int) = Position(longitude = -75.7 + n / 100.0, latitude = 45.42)
    private fun drop(n: Int, action: MapViewModel.RouteAction) {
        vm.poiFromLongPress = at(n)
        vm.runRouteAction(action)
    }
    private fun stops() = vm.waypoints.map { Math.round((it.position.longitude + 75.7) * 100).toInt() }
    private fun active() = stops()[vm.activeIndex!!]

    @Test
    fun insertAndReplaceFollowTheActiveStop() {
        drop(1, NavigateHere)
        vm.poiFromLongPress = at(2)
        // One stop, active: "after"/"before"/"before final"/"replace last" would repeat other actions.
        assertEquals(listOf(NavigateHere, AddToStart, AddToEnd, ReplaceActive, ClearTarget), vm.popupRouteActions())
        vm.runRouteAction(AddToEnd)
        assertEquals(listOf(1, 2), stops())
        drop(3, InsertBeforeFinal)
        assertEquals(listOf(1, 3, 2), stops())
        assertEquals(1, active())
        drop(4, AddAfterActive)
        drop(5, AddToStart)
        assertEquals(listOf(5, 1, 4, 3, 2), stops())
        // A stop put before the target becomes the target; replacing the target hands its role on.
        drop(6, InsertBeforeActive)
        assertEquals(6, active())
        drop(7, ReplaceActive)
        drop(8, ReplaceLast)
        assertEquals(listOf(5, 7, 1, 4, 3, 8), stops())
        assertEquals(7, active())
        drop(9, NavigateHere)
        assertEquals(listOf(9), stops())
        assertEquals(null, vm.tappedPoi)
    }

    @Test
    fun steppingStopsAtTheEndsAndRemovalMovesTheTarget() {
        listOf(1, 2, 3).forEach { drop(it, if (it == 1) NavigateHere else AddToEnd) }
        vm.regressActiveWaypoint()
        assertEquals(1, active())
        repeat(3) { vm.advanceActiveWaypoint() }
        assertEquals(3, active())
        vm.removeWaypoint(vm.activeWaypoint!!.id)
        assertEquals(2, active())
        vm.moveWaypoint(1, 0)
        assertEquals(listOf(2, 1), stops())
        vm.removeWaypoint(vm.activeWaypoint!!.id)
        assertEquals(1, active())
    }

    @Test
    fun arrivalWithinTheThresholdAdvancesOnlyWhenEnabled() {
        drop(1, NavigateHere)
        drop(2, AddToEnd)
        vm.autoAdvanceThresholdM = 100
        vm.maybeAutoAdvance(Position(longitude = -75.69, latitude = 45.4212)) // ~130 m away
        assertEquals(1, active())
        vm.autoAdvanceEnabled = false
        vm.maybeAutoAdvance(at(1))
        assertEquals(1, active())
        vm.autoAdvanceEnabled = true
        vm.maybeAutoAdvance(Position(longitude = -75.69, latitude = 45.4205)) // ~55 m away
        assertEquals(2, active())
    }

    @Test
    fun aStopsPopupOffersItsOwnActions() {
        drop(1, NavigateHere)
        drop(2, AddToEnd)
        val second = vm.waypoints[1].id
        vm.showWaypointPopup(second)
        assertEquals(listOf(NavigateHere, RemoveWaypoint, ClearTarget), vm.popupRouteActions())
        vm.runRouteAction(NavigateHere)
        assertEquals(2, active())
        vm.showWaypointPopup(second)
        assertEquals(listOf(RemoveWaypoint, ClearTarget), vm.popupRouteActions())
        vm.runRouteAction(RemoveWaypoint)
        assertEquals(listOf(1), stops())
        assertEquals(1, active())
    }
}
