package ca.evletia.roadtripradar.location

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ca.evletia.roadtripradar.AppRule
import ca.evletia.roadtripradar.MainActivity
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.model.PrefsDefaults
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModelFactory
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The tours are marked done so that their overlay leaves the map controls free. */
internal fun skipTours() {
    PreferencesRepository(ApplicationProvider.getApplicationContext()).completedTutorials =
        TutorialGroup.entries.map { it.name }.toSet()
}

/** Location, status icons, camera and zoom through MainActivity; native graphics for the puck's bitmap. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationJobsTest {
    init { skipTours() }
    @get:Rule val app = AppRule()
    private val compose get() = app.compose
    private val vm get() = compose.activity.let { ViewModelProvider(it, MapViewModelFactory(it))[MapViewModel::class.java] }

    private fun icon(id: Int) = compose.onNodeWithContentDescription(app.context.getString(id))
    private fun text(s: String) = compose.onNodeWithText(s)

    /** A fix at 20 m/s, accurate to 5 m. */
    private fun driveAt(lat: Double, lon: Double) {
        val fix = Location(LocationManager.FUSED_PROVIDER).apply {
            latitude = lat; longitude = lon; speed = 20f; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The activity has its own context, so its location manager is not the application's.
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        compose.waitForIdle()
    }

    @Test
    fun gpsFixShowsSpeedInChosenUnitsAndFixIcon() {
        icon(R.string.cd_waiting_gps_fix).assertExists()
        driveAt(45.5, -73.6)
        text("72").assertExists()
        icon(R.string.cd_gps_fix_acquired).assertExists()
        vm.useMetric = false
        compose.waitForIdle()
        text("44").assertExists()
    }

    @Test
    fun networkIconFollowsTheDefaultNetwork() {
        val cm = app.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        fun send(transport: Int) = shadowOf(cm).networkCallbacks.forEach {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            it.onCapabilitiesChanged(cm.activeNetwork!!, caps)
        }
        send(NetworkCapabilities.TRANSPORT_WIFI)
        icon(R.string.cd_wifi).assertExists()
        send(NetworkCapabilities.TRANSPORT_CELLULAR)
        icon(R.string.cd_cellular).assertExists()
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        icon(R.string.cd_no_network).assertExists()
    }

    @Test
    fun gestureStopsTrackingRecenterResumesAndCompassTogglesNorthUp() {
        driveAt(45.5, -73.6)
        assertTrue(vm.trackingCamera)
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitForIdle()
        assertFalse(vm.trackingCamera)
        val recenter = text(app.context.getString(R.string.fab_recenter))
        recenter.performClick()
        assertTrue(vm.trackingCamera)
        recenter.assertDoesNotExist()

        // The compass is the topmost button of the overlay.
        val compass = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().minBy { it.boundsInRoot.top }
        compose.onRoot().performTouchInput { click(compass.boundsInRoot.center) }
        compose.waitForIdle()
        assertTrue(vm.isNorthUp)
        assertEquals(0.0, vm.pendingCameraInfo!!.bearing, 1e-6)
    }

    @Test
    fun zoomButtonsStepOneLevelAndTheCameraIsRestoredAtNextLaunch() {
        assertEquals(9.0, vm.pendingCameraInfo!!.zoom, 1e-6)
        repeat(2) { icon(R.string.cd_zoom_in).performClick() }
        icon(R.string.cd_zoom_out).performClick()
        compose.waitForIdle()
        assertEquals(10.0, vm.pendingCameraInfo!!.zoom, 1e-6)
        driveAt(48.85, 2.35)
        compose.mainClock.advanceTimeBy(15_100)
        compose.activityRule.scenario.close()

        ActivityScenario.launch(MainActivity::class.java).onActivity {
            val camera = ViewModelProvider(it, MapViewModelFactory(it))[MapViewModel::class.java].pendingCameraInfo!!
            assertEquals(10.0, camera.zoom, 1e-6)
            assertEquals(48.85, camera.lat, 1e-4)
            assertEquals(2.35, camera.lon, 1e-4)
        }
    }
}

/** Location refused: the map still shows, and the card leads to the system settings. */
@RunWith(RobolectricTestRunner::class)
class LocationDeniedTest {
    init { skipTours() }
    @get:Rule val app = AppRule(grantLocation = false)

    @Test
    fun deniedPermissionKeepsTheMapAndLeadsToSettings() {
        val compose = app.compose
        fun text(id: Int) = compose.onNodeWithText(app.context.getString(id))
        text(R.string.permission_location_title).assertExists()
        val activity = compose.activity
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        compose.waitForIdle()
        text(R.string.permission_location_denied_title).assertExists()
        compose.onNodeWithContentDescription(app.context.getString(R.string.cd_zoom_in)).assertExists()
        text(R.string.permission_grant).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}

/** First run: accepting the terms stores their version; declining closes the app. */
@RunWith(RobolectricTestRunner::class)
class TermsTest {
    @get:Rule val app = AppRule(acceptTerms = false)

    private fun text(id: Int) = app.compose.onNodeWithText(app.context.getString(id))

    @Test
    fun acceptStoresTheVersion() {
        text(R.string.action_accept).performClick()
        assertEquals(PrefsDefaults.TERMS_VERSION, PreferencesRepository(app.context).termsAcceptedVersion)
        text(R.string.help_terms).assertDoesNotExist()
    }

    @Test
    fun declineQuits() {
        text(R.string.action_decline).performClick()
        assertTrue(app.compose.activity.isFinishing)
    }
}
