package ca.evletia.roadtripradar.drawer

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import ca.evletia.roadtripradar.AppRule
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The actions drawer and its pages (job 13), its tour (job 16) and the Help page (job 17), on a
 * phone-sized screen: the tour's caption card needs room beside the drawer's buttons.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DrawerJobsTest {
    @get:Rule val app = AppRule()
    private val compose get() = app.compose
    private val vm: MapViewModel by lazy {
        ViewModelProvider(compose.activity, MapViewModelFactory(compose.activity))[MapViewModel::class.java]
    }
    private val prefs get() = PreferencesRepository(app.context)

    private fun s(id: Int, vararg args: Any) = app.context.getString(id, *args)
    private fun button(id: Int) = compose.onNode(hasText(s(id)) and hasClickAction())
    // Grid buttons only: while the tour shows, its clickable scrim carries the step's title too.
    private fun gridButton(id: Int) = compose.onNode(hasText(s(id)) and hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))
    private fun skipTour() = compose.onNodeWithText(s(R.string.tutorial_action_skip)).performClick()
    private fun openDrawer() = compose.onNodeWithContentDescription(s(R.string.cd_quick_actions)).performClick()
    private fun confirmDialog(id: Int) = compose.onAllNodes(hasText(s(id)) and hasClickAction()).onLast().performClick()

    @Test
    fun settingChangesTheSpeedReadoutSurvivesRestartResetsAndQuitAsks() {
        skipTour()
        val fix = Location(LocationManager.FUSED_PROVIDER).apply {
            latitude = 45.42; longitude = -75.69; speed = 20f; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        //X
        openDrawer()
        skipTour()
        compose.onNodeWithText(s(R.string.action_location_search)).assertIsDisplayed()
        gridButton(R.string.menu_map).performClick()
        skipTour()
        button(R.string.settings_imperial).performClick()
        compose.onNodeWithContentDescription(s(R.string.cd_close)).performClick()
        // 20 m/s is 44 mph.
        //X
        //X
        // A new view model, as after a restart, reads the stored choice.
        assertFalse(MapViewModelFactory(app.context).create(MapViewModel::class.java).useMetric)

        openDrawer()
        gridButton(R.string.menu_system).performClick()
        button(R.string.action_reset).performScrollTo().performClick()
        confirmDialog(R.string.action_reset)
        assertTrue(vm.useMetric)
        assertTrue(prefs.useMetric)

        button(R.string.action_quit).performScrollTo().performClick()
        compose.onNodeWithText(s(R.string.dialog_quit_message)).assertExists()
        assertFalse(compose.activity.isFinishing)
        confirmDialog(R.string.action_quit)
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun drawerTourScrollsToEachAnchorAndCompletes() {
        skipTour()
        openDrawer()
        compose.onNodeWithText(s(R.string.tutorial_step_progress, 1, 8)).assertExists()
        compose.onNodeWithText(s(R.string.tutorial_menu_location_search_body)).assertExists()
        repeat(4) { compose.onNodeWithText(s(R.string.tutorial_action_next)).performClick() }
        gridButton(R.string.menu_map).assertIsDisplayed()
        repeat(3) { compose.onNodeWithText(s(R.string.tutorial_action_next)).performClick() }
        compose.onNodeWithText(s(R.string.tutorial_menu_submenu_help_body)).assertExists()
        gridButton(R.string.menu_help).assertIsDisplayed()
        compose.onNodeWithText(s(R.string.tutorial_action_done)).performClick()
        assertNull(vm.tutorialActiveGroup)
        assertTrue(TutorialGroup.MENU_MAIN.name in prefs.completedTutorials)
    }

    @Test
    fun helpPageShowsVersionAndOpensChangelogLegendAndTour() {
        skipTour()
        openDrawer()
        skipTour()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(s(R.string.menu_help)) and hasClickAction())
        gridButton(R.string.menu_help).performClick()
        compose.onNodeWithText(s(R.string.version_label, "1.15.0")).assertIsDisplayed()
        button(R.string.help_changelog).performClick()
        assertTrue(vm.showFullChangelog)
        compose.runOnUiThread { vm.showFullChangelog = false }
        button(R.string.help_radar_legend).performClick()
        assertTrue(vm.showLegendDetail)
        compose.runOnUiThread { vm.closeLegendDetail() }
        button(R.string.help_show_tutorial).performClick()
        assertFalse(vm.showActionsDrawer)
        assertEquals(TutorialGroup.MAP, vm.tutorialActiveGroup)
    }
}
