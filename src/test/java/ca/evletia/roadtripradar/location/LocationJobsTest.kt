/*
 * Runs MainActivity under Robolectric to check what location drives: the status row's speed, GPS
 * and network icons, camera tracking, the compass, zoom, camera restore across launches, and the
 * first run through the terms and a refused location permission. LocationAppTest marks every
 * tutorial group completed before the rule launches the activity and gives subclasses a lookup by
 * text or content description. Fixes go to the activity's own LocationManager shadow, and network
 * changes are fed straight to the ConnectivityManager callbacks the app registered.
 */
package ca.evletia.roadtripradar.location

import android.content.pm.PackageManager
import android.location.*
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.*
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import ca.evletia.roadtripradar.*
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.model.PrefsDefaults
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.viewmodel.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Takes the activity as an argument, so it also works for an activity launched outside the rule.
 */
private fun vmOf(a: MainActivity) = ViewModelProvider(a, MapViewModelFactory(a))[MapViewModel::class.java]

/** MainActivity with the tours done, as their overlay would cover the controls. */
abstract class LocationAppTest(grantLocation: Boolean = true, acceptTerms: Boolean = true) {
    @get:Rule val app = AppRule(grantLocation, acceptTerms).also {
        // Runs while the rule field is built, before the rule launches the activity, so no tour
        // opens.
        PreferencesRepository(it.context).completedTutorials = TutorialGroup.entries.map { g -> g.name }.toSet()
    }
    val compose get() = app.compose
    /**
     * A getter, so each read fetches the model of the current activity.
     */
    val vm get() = vmOf(compose.activity)
    /**
     * Icons are found by content description and labels by text, so either match is accepted.
     */
    fun node(id: Int) = app.context.getString(id).let { compose.onNode(hasText(it) or hasContentDescription(it)) }
}

/** Location, status icons, camera and zoom through MainActivity; native graphics for the puck's bitmap. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationJobsTest : LocationAppTest() {
    /** A fix at 20 m/s, to the activity's own location manager (not the application's). */
    private fun driveAt(lat: Double, lon: Double) {
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.FUSED_PROVIDER).apply {
                latitude = lat; longitude = lon; speed = 20f; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        compose.waitForIdle()
    }

    @Test
    fun statusRowShowsSpeedInChosenUnitsGpsFixAndNetwork() {
        node(R.string.cd_waiting_gps_fix).assertExists()
        driveAt(45.5, -73.6)
        // 20 m/s times 3.6 gives 72 km/h.
        compose.onNodeWithText("72").assertExists()
        node(R.string.cd_gps_fix_acquired).assertExists()
        vm.useMetric = false
        // In mph 20 m/s is 44.7; the row is expected to show 44.
        compose.onNodeWithText("44").assertExists()

        val cm = app.context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        for ((transport, icon) in listOf(TRANSPORT_WIFI to R.string.cd_wifi, TRANSPORT_CELLULAR to R.string.cd_cellular)) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED)
            // Each callback gets capabilities holding only this transport plus VALIDATED, so the
            // icon for that transport is expected.
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
            node(icon).assertExists()
        }
        // Losing the network swaps the icon for the no-network one.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        node(R.string.cd_no_network).assertExists()
    }

    @Test
    fun gestureStopsTrackingRecenterResumesAndCompassTogglesNorthUp() {
        driveAt(45.5, -73.6)
        // A swipe pans the map, which stops the camera following the fix.
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitForIdle()
        assertFalse(vm.trackingCamera)
        assertTrue(vm.pendingCameraInfo!!.lon > -73.5) // dragged west, the map shows the east
        // Recenter resumes tracking, and the button then leaves the screen.
        node(R.string.fab_recenter).performClick().assertDoesNotExist()
        assertTrue(vm.trackingCamera)
        // The compass is the topmost button of the overlay.
        val compass = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().minBy { it.boundsInRoot.top }
        // Tapping the compass turns the map north-up, so the camera bearing is expected at 0.
        compose.onRoot().performTouchInput { click(compass.boundsInRoot.center) }
        compose.waitForIdle()
        assertTrue(vm.isNorthUp)
        assertEquals(0.0, vm.pendingCameraInfo!!.bearing, 1e-6)
    }

    @Test
    fun zoomButtonsStepOneLevelAndTheCameraIsRestoredAtNextLaunch() {
        assertEquals(9.0, vm.pendingCameraInfo!!.zoom, 1e-6)
        // From zoom 9, two steps in and one out leave 10, the zoom the relaunch expects.
        repeat(2) { node(R.string.cd_zoom_in).performClick() }
        node(R.string.cd_zoom_out).performClick()
        compose.waitForIdle()
        driveAt(48.85, 2.35)
        compose.mainClock.advanceTimeBy(15_100)
        compose.activityRule.scenario.close()
        // A new activity reads the camera back: zoom 10 and the last fix at 48.85, 2.35.
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            val camera = vmOf(it).pendingCameraInfo!!
            assertArrayEquals(doubleArrayOf(10.0, 48.85, 2.35), doubleArrayOf(camera.zoom, camera.lat, camera.lon), 1e-4)
        }
    }
}

/** First run: terms accepted, location refused, terms reopened and declined. */
@RunWith(RobolectricTestRunner::class)
class LocationFirstRunTest : LocationAppTest(grantLocation = false, acceptTerms = false) {
    @Test
    fun termsAcceptStoresDeniedLocationLeadsToSettingsAndDeclineQuits() {
        // Accepting stores the current terms version, after which the location request appears.
        node(R.string.action_accept).performClick()
        assertEquals(PrefsDefaults.TERMS_VERSION, PreferencesRepository(app.context).termsAcceptedVersion)
        node(R.string.permission_location_title).assertExists()
        val activity = compose.activity
        val request = shadowOf(activity).lastRequestedPermission
        // The recorded request is answered by hand with every requested permission denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        node(R.string.permission_location_denied_title).assertExists()
        // The map controls stay on screen without location.
        node(R.string.cd_zoom_in).assertExists()
        node(R.string.permission_grant).performClick()
        // With the permission refused, Grant opens the app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        vm.openTerms()
        // Declining the reopened terms finishes the activity.
        node(R.string.action_decline).performClick()
        assertTrue(activity.isFinishing)
    }
}
