package ca.evletia.roadtripradar

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.location.*
import android.os.*
import java.util.concurrent.Executor
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import ca.evletia.roadtripradar.data.PreferencesRepository
import ca.evletia.roadtripradar.model.PrefsDefaults
import ca.evletia.roadtripradar.stubs.StubServer
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/**
 * Prepares the device, then starts MainActivity as Android would: the stub server answers the app's
 * outside calls, location is granted as by "Allow" in the system dialog (or not), and the first-run
 * terms can be marked accepted. The setup must run before the launch, hence a rule around
 * [compose]: `@get:Rule val app = AppRule()`, then `app.compose.onNodeWithText(...)`.
 */
class AppRule(private val grantLocation: Boolean = true, private val acceptTerms: Boolean = true) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val context: Application get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            StubServer.start()
            if (grantLocation) shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
            if (acceptTerms) PreferencesRepository(context).termsAcceptedVersion = PrefsDefaults.TERMS_VERSION
            try {
                compose.apply(base, description).evaluate()
            } finally {
                StubServer.stop()
            }
        }
    }
}

/**
 * Hands GPS fixes to the main looper. The location provider listens on its own thread; on a phone
 * the fix then reaches the map on the UI dispatcher, but the test's effect dispatcher would run it
 * on that thread, where MapLibre refuses camera and style calls.
 */
@Implements(LocationManager::class)
class MainThreadLocationManager : ShadowLocationManager() {
    @Implementation(minSdk = Build.VERSION_CODES.S)
    override fun requestLocationUpdates(provider: String, request: LocationRequest, executor: Executor, listener: LocationListener) =
        super.requestLocationUpdates(provider, request, Executor { Handler(Looper.getMainLooper()).post(it) }, listener)
}
