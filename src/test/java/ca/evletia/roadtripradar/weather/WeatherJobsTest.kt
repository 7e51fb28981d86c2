/*
 * Runs the main screen against the stub server and checks the radar controls and the wind card,
 * both through the view model and through the visible text. driveTo feeds a location fix through
 * the shadowed location manager, which moves the driver and leads to a new weather reading.
 * waitFor and waitForText poll for up to ten seconds and idle the main looper each time, so fetch
 * results reach the screen.
 */
package ca.evletia.roadtripradar.weather

import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import ca.evletia.roadtripradar.AppRule
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.model.TemperatureUnit
import ca.evletia.roadtripradar.model.WindSpeedUnit
import ca.evletia.roadtripradar.stubs.StubServer
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModelFactory
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Radar (job 5) and the wind card (job 6) through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WeatherJobsTest {
    // Tours done: no overlay over the controls.
    @get:Rule val app = AppRule().also {
        // Stores every tutorial group name as completed.
        PreferencesRepository(it.context).completedTutorials = TutorialGroup.entries.map { g -> g.name }.toSet()
    }
    private val compose get() = app.compose
    private val vm: MapViewModel by lazy {
        ViewModelProvider(compose.activity, MapViewModelFactory(compose.activity))[MapViewModel::class.java]
    }

    private fun node(text: String) = compose.onNodeWithText(text)
    private fun str(id: Int) = app.context.getString(id)
    private fun icon(id: Int) = compose.onNodeWithContentDescription(str(id))
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); done() }
    /**
     * runCatching turns a failed assertExists into false, so the wait keeps polling instead of
     * failing at once.
     */
    private fun waitForText(text: String) = waitFor { runCatching { node(text).assertExists() }.isSuccess }

    private fun driveTo(lat: Double, lon: Double) {
        // Fixes closer together than the provider's minimum interval are dropped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        val fix = Location(LocationManager.FUSED_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        compose.waitForIdle()
    }

    @Test
    fun radarShowsFramesTimelineLegendPlaysPausesAndTurnsOff() {
        // Radar is on by default: launch fetches the frames.
        waitFor { vm.radarFramePaths.isNotEmpty() }
        val legend = str(R.string.legend_snow_heavy)
        // 13 stub frames; the newest (index 12) shows first.
        assertEquals(12, vm.currentFrameIndex)
        val hm = SimpleDateFormat("H:mm")
        // Frame times are in seconds, hence the factor 1000; the first and last appear as H:mm
        // labels on the timeline.
        for (t in listOf(vm.radarFrameTimes.first(), vm.radarFrameTimes.last())) node(hm.format(Date(t * 1000))).assertExists()
        node(legend).assertExists()

        icon(R.string.cd_weather_play).performClick()
        assertTrue(vm.isWeatherPlaying)
        // Once playing, the control is found by its pause description, and a click on it stops
        // playback.
        icon(R.string.cd_weather_pause).performClick()
        assertFalse(vm.isWeatherPlaying)

        // A tap on the legend opens the detail sheet.
        node(legend).performClick()
        waitForText(str(R.string.legend_detail_hail_likely))
        node("> 205").assertExists()
        compose.runOnUiThread { vm.closeLegendDetail() }

        icon(R.string.cd_weather_off).performClick()
        compose.waitForIdle()
        // Turning the radar off removes both the legend and the playback controls, and persists
        // OFF.
        node(legend).assertDoesNotExist()
        icon(R.string.cd_weather_play).assertDoesNotExist()
        assertEquals("OFF", PreferencesRepository(app.context).weatherMode)
    }

    @Test
    fun windCardShowsDriversReadingInChosenUnitsAndEmptiesOnFailure() {
        // First reading: the saved position (Ottawa, -4.2 °C).
        waitForText("-4°C")
        // 165 km away: Montreal's stub reading (-1.6 °C, 14.1 km/h).
        driveTo(45.5017, -73.5673)
        // Rounding: -1.6 °C shows as -2°C and 14.1 km/h as 14 km/h. 14.1 km/h is 8.76 mph (9 mph)
        // and 7.61 kn (8 kn), and -1.6 °C is 29.12 °F (29°F) and 271.55 K (272 K).
        waitForText("-2°C")
        node("14 km/h").assertExists()
        compose.runOnUiThread { vm.windSpeedUnit = WindSpeedUnit.MPH }
        waitForText("9 mph")
        compose.runOnUiThread { vm.windSpeedUnit = WindSpeedUnit.KNOTS; vm.temperatureUnit = TemperatureUnit.FAHRENHEIT }
        waitForText("8 kn"); node("29°F").assertExists()
        compose.runOnUiThread { vm.temperatureUnit = TemperatureUnit.KELVIN }
        waitForText("272 K")

        // A failed fetch empties the card without a crash.
        StubServer.failPaths += "/v1/forecast"
        // Driving back to Ottawa forces a new fetch, which now fails: the snapshot becomes null
        // and the wind direction icon disappears.
        driveTo(45.4215, -75.6972)
        waitFor { vm.openMeteoSnapshot == null }
        icon(R.string.cd_wind_direction).assertDoesNotExist()
    }
}
