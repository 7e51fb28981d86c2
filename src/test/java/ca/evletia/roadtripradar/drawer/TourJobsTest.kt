package ca.evletia.roadtripradar.drawer

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import ca.evletia.roadtripradar.AppRule
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The map tour (job 16): after the terms, once. */
@RunWith(RobolectricTestRunner::class)
class TourJobsTest {
    @get:Rule val app = AppRule(acceptTerms = false)
    private val compose get() = app.compose
    private val vm: MapViewModel by lazy {
        ViewModelProvider(compose.activity, MapViewModelFactory(compose.activity))[MapViewModel::class.java]
    }

    private fun s(id: Int, vararg args: Any) = app.context.getString(id, *args)
    private fun tap(id: Int) = compose.onNodeWithText(s(id)).performClick()
    private fun progress(step: Int) = compose.onNodeWithText(s(R.string.tutorial_step_progress, step, 8)).assertExists()

    @Test
    fun mapTourWaitsForTermsStepsAndSkipKeepsItAway() {
        compose.waitForIdle()
        assertNull(vm.tutorialActiveGroup)
        compose.runOnUiThread { vm.acceptTerms() }
        compose.waitForIdle()
        assertEquals(TutorialGroup.MAP, vm.tutorialActiveGroup)
        compose.onNodeWithText(s(R.string.tutorial_map_welcome_body)).assertExists()
        progress(1)
        tap(R.string.tutorial_action_next)
        progress(2)
        tap(R.string.tutorial_action_back)
        progress(1)
        tap(R.string.tutorial_action_skip)
        assertNull(vm.tutorialActiveGroup)
        assertTrue(TutorialGroup.MAP.name in PreferencesRepository(app.context).completedTutorials)

        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertNull(vm.tutorialActiveGroup)
    }
}
