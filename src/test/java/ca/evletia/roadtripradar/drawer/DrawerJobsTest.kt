/*
 * Drives MainActivity under Robolectric through the quick-actions drawer: its settings, its system
 * actions, its guided tour, Help and the "What's new" list shown after an update. Each test starts
 * through AppRule, so the stub server runs before launch, and the private AppRule extensions find
 * nodes by string resource. Tours are live on a fresh install, so each test either skips the map
 * and drawer tours with the Skip button or walks through them. Assertions read the screen and also
 * the MapViewModel and PreferencesRepository, to check that a change both shows and is stored.
 */
package ca.evletia.roadtripradar.drawer

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import ca.evletia.roadtripradar.AppRule
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.viewmodel.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Looked up again on each use, so after restart() it yields the model held for the recreated
 * activity.
 */
private val AppRule.vm get() = ViewModelProvider(compose.activity, MapViewModelFactory(compose.activity))[MapViewModel::class.java]
private val AppRule.prefs get() = PreferencesRepository(context)
private fun AppRule.s(id: Int, vararg args: Any) = context.getString(id, *args)
private fun AppRule.text(text: String) = compose.onNodeWithText(text)
private fun AppRule.tap(id: Int) = text(s(id)).performClick()
private fun AppRule.button(id: Int) = compose.onNode(hasText(s(id)) and hasClickAction())
// Grid buttons only: the tour's scrim carries the step's title too.
private fun AppRule.gridButton(id: Int) = compose.onNode(hasText(s(id)) and hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))
private fun AppRule.openDrawer() = compose.onNodeWithContentDescription(s(R.string.cd_quick_actions)).performClick()
private fun AppRule.restart() = compose.activityRule.scenario.recreate()
/**
 * The button that opens a dialog and the one that confirms it can share a label, so of all
 * clickable matches the last one is clicked.
 */
private fun AppRule.confirm(id: Int) = compose.onAllNodes(hasText(s(id)) and hasClickAction()).onLast().performClick()

/** The drawer (job 13), its tour (16), Help (17) and "What's new"; phone-sized for the tour's card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DrawerJobsTest {
    @get:Rule val app = AppRule()

    @Test
    fun imperialShowsOnTheSpeedReadoutSurvivesRestartResetsAndQuitAsks(): Unit = with(app) {
        // The map tour is up on first launch; skipping it first keeps it from covering the drawer
        // button.
        tap(R.string.tutorial_action_skip)
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.FUSED_PROVIDER).apply {
                latitude = 45.42; longitude = -75.69; speed = 20f; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        openDrawer()
        tap(R.string.tutorial_action_skip)
        gridButton(R.string.menu_map).performClick()
        tap(R.string.tutorial_action_skip)
        compose.onRoot().performTouchInput { click(bottomCenter) } // a tap on the panel keeps it open
        button(R.string.settings_imperial).performClick()
        compose.onNodeWithContentDescription(s(R.string.cd_close)).performClick()
        // In mph, 20 m/s is 44.7, so the readout is expected to show 44 with the fraction dropped.
        text("44").assertExists() // 20 m/s
        text(s(R.string.speed_unit_mph)).assertExists()
        // A model built fresh from the factory reads its units from storage, so false here shows
        // the imperial choice was saved and not only held in the live model.
        assertFalse(MapViewModelFactory(context).create(MapViewModel::class.java).useMetric)

        // Weather is turned off directly so the reset below has a changed setting to restore.
        compose.runOnUiThread { vm.turnOffWeather() }
        openDrawer()
        gridButton(R.string.menu_system).performClick()
        button(R.string.action_reset).performScrollTo().performClick()
        confirm(R.string.action_reset)
        // Reset puts both the live model and the stored preferences back to metric and turns
        // weather on again.
        assertTrue(vm.useMetric && prefs.useMetric && vm.weatherActive)
        button(R.string.action_quit).performScrollTo().performClick()
        text(s(R.string.dialog_quit_message)).assertExists()
        confirm(R.string.action_quit)
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun drawerTourScrollsToEachAnchorAndCompletes(): Unit = with(app) {
        tap(R.string.tutorial_action_skip)
        openDrawer()
        text(s(R.string.tutorial_menu_location_search_body)).assertExists()
        // Four steps in, the tour has brought the Map grid button on screen; three more reach the
        // last step, which anchors on Help.
        repeat(4) { tap(R.string.tutorial_action_next) }
        gridButton(R.string.menu_map).assertIsDisplayed()
        repeat(3) { tap(R.string.tutorial_action_next) }
        text(s(R.string.tutorial_menu_submenu_help_body)).assertExists()
        gridButton(R.string.menu_help).assertIsDisplayed()
        tap(R.string.tutorial_action_done)
        // Done clears the active tour and records the drawer group as completed.
        assertNull(vm.tutorialActiveGroup)
        assertTrue(TutorialGroup.MENU_MAIN.name in prefs.completedTutorials)
    }

    @Test
    fun helpShowsVersionAndOpensChangelogLegendAndTour(): Unit = with(app) {
        tap(R.string.tutorial_action_skip)
        openDrawer()
        tap(R.string.tutorial_action_skip)
        // Help may lie below the visible part of the grid, so the grid is scrolled to it before
        // the click.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(s(R.string.menu_help)) and hasClickAction())
        gridButton(R.string.menu_help).performClick()
        text(s(R.string.version_label, "1.15.0")).assertIsDisplayed()
        button(R.string.help_changelog).performClick()
        text("1.14.0").assertExists()
        text("1.13.1").assertDoesNotExist() // not marked for the app
        compose.runOnUiThread { vm.showFullChangelog = false }
        button(R.string.help_radar_legend).performClick()
        assertTrue(vm.showLegendDetail)
        compose.runOnUiThread { vm.closeLegendDetail() }
        button(R.string.help_show_tutorial).performClick()
        // Starting the tour from Help closes the drawer and opens the map tour.
        assertFalse(vm.showActionsDrawer)
        assertEquals(TutorialGroup.MAP, vm.tutorialActiveGroup)
    }

    @Test
    fun whatsNewShowsOnceAfterAnUpdate(): Unit = with(app) {
        // An update from code 30 (1.13.1): the next start lists the newer releases.
        prefs.lastSeenVersionCode = 30
        // Recreating reruns startup with the stored code 30, so the releases newer than 1.13.1 are
        // listed.
        restart()
        text(s(R.string.changelog_whats_new)).assertExists()
        assertEquals(listOf("1.15.0", "1.14.0"), vm.whatsNewReleases.map { it.versionName })
        confirm(R.string.action_close)
        // Closing the dialog once is enough: the next restart shows no list.
        restart()
        text(s(R.string.changelog_whats_new)).assertDoesNotExist()
    }
}

/** The map tour (job 16): after the terms, once. */
@RunWith(RobolectricTestRunner::class)
class TourJobsTest {
    @get:Rule val app = AppRule(acceptTerms = false)

    @Test
    fun mapTourWaitsForTermsStepsAndSkipKeepsItAway(): Unit = with(app) {
        // Checks the progress line for the given step out of the map tour's 8.
        fun progress(step: Int) = text(s(R.string.tutorial_step_progress, step, 8)).assertExists()
        assertNull(vm.tutorialActiveGroup)
        // Terms are accepted through the model; once they are, the map tour opens at its welcome
        // step.
        compose.runOnUiThread { vm.acceptTerms() }
        compose.waitForIdle()
        assertEquals(TutorialGroup.MAP, vm.tutorialActiveGroup)
        text(s(R.string.tutorial_map_welcome_body)).assertExists()
        tap(R.string.tutorial_action_next)
        progress(2)
        tap(R.string.tutorial_action_back)
        progress(1)
        tap(R.string.tutorial_action_skip)
        // Skip records the tour as completed just as finishing it would, so after a restart no
        // tour is active.
        assertTrue(TutorialGroup.MAP.name in prefs.completedTutorials)
        restart()
        compose.waitForIdle()
        assertNull(vm.tutorialActiveGroup)
    }
}
