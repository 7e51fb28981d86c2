/*
 * Checks the unit conversions and the radar playback rules on view models built directly with real
 * repositories. These share one preferences store, and the stub server is started before each
 * test. step advances the main looper's clock so playback timers fire. awaitFrames polls in real
 * time for up to ten seconds while the frame fetch completes, running posted work with step(0).
 */
package ca.evletia.roadtripradar.weather

import android.app.Application
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import ca.evletia.roadtripradar.data.*
import ca.evletia.roadtripradar.model.TemperatureUnit
import ca.evletia.roadtripradar.model.WindSpeedUnit
import ca.evletia.roadtripradar.stubs.StubServer
import ca.evletia.roadtripradar.ui.fromCelsius
import ca.evletia.roadtripradar.ui.fromKmh
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import java.time.Duration
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Unit conversions, and the radar's play/pause/restore rules on the view model alone. */
@RunWith(RobolectricTestRunner::class)
class WeatherRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesRepository(app)
    private fun newVm() = MapViewModel(app, prefs, CustomThemeRepository(app), OpenMeteoRepository())
    private fun step(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun awaitFrames(vm: MapViewModel) {
        val end = System.currentTimeMillis() + 10_000
        while (vm.radarFramePaths.isEmpty() && System.currentTimeMillis() < end) { Thread.sleep(10); step(0) }
    }

    @Before fun start() { StubServer.start() }
    @After fun stop() = StubServer.stop()

    @Test
    fun convertsFromKmhAndCelsius() {
        assertEquals(62.1371, WindSpeedUnit.MPH.fromKmh(100.0), 1e-6)
        assertEquals(53.9957, WindSpeedUnit.KNOTS.fromKmh(100.0), 1e-6)
        assertEquals(212.0, TemperatureUnit.FAHRENHEIT.fromCelsius(100.0), 1e-9)
        assertEquals(273.15, TemperatureUnit.KELVIN.fromCelsius(0.0), 1e-9)
    }

    @Test
    fun playWrapsPauseHoldsNewestOffStops() {
        prefs.weatherMode = "OFF"
        // From OFF, the first toggle loads frames and shows the newest, index 12 of 13; the second
        // toggle starts playback at one frame per 500 ms.
        val vm = newVm().apply { restoreWeatherMode(); toggleWeatherPlayPause() }
        awaitFrames(vm)
        assertEquals(12, vm.currentFrameIndex)
        vm.toggleWeatherPlayPause()
        // The newest frame wraps to the oldest.
        step(500); assertEquals(0, vm.currentFrameIndex)
        step(500); step(500); assertEquals(2, vm.currentFrameIndex)
        // Pausing jumps back to the newest frame and holds it. Playing again and then turning off
        // stores OFF and stops the frames from moving.
        vm.toggleWeatherPlayPause()
        assertEquals(12, vm.currentFrameIndex)
        step(2_000); assertEquals(12, vm.currentFrameIndex)
        vm.toggleWeatherPlayPause()
        vm.turnOffWeather()
        assertEquals("OFF", prefs.weatherMode)
        step(2_000); assertEquals(12, vm.currentFrameIndex)
    }

    @Test
    fun restoreResumesStoredModeIgnoresUnknown() {
        prefs.weatherMode = "PLAYING"
        val playing = newVm().apply { restoreWeatherMode() }
        awaitFrames(playing)
        // A stored PLAYING resumes playback, so one 500 ms step wraps 12 to 0. An unrecognised
        // stored mode leaves the radar inactive.
        step(500)
        assertEquals(0, playing.currentFrameIndex)

        prefs.weatherMode = "SOMETIMES"
        assertFalse(newVm().apply { restoreWeatherMode() }.weatherActive)
    }
}
