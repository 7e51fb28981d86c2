package ca.evletia.roadtripradar.route

import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import ca.evletia.roadtripradar.AppRule
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import ca.evletia.roadtripradar.viewmodel.MapViewModelFactory
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScratchRouteTest {
    @get:Rule val app = AppRule()
    private val compose get() = app.compose
    private val vm by lazy { ViewModelProvider(compose.activity, MapViewModelFactory(compose.activity))[MapViewModel::class.java] }
    private fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun dump(tag: String) {
        println("SCRATCH $tag poi=${vm.tappedPoi?.position} wps=${vm.waypoints.size}")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println("SCRATCH   ROOT ${it.boundsInRoot} " + texts(it)) }
    }
    private fun press(x: Float, y: Float) {
        val map = compose.onAllNodes(isRoot()).onFirst()
        map.performTouchInput { down(Offset(x, y)) }
        idle(1000)
        map.performTouchInput { up() }
        idle(3000); compose.waitForIdle(); idle(3000)
    }

    @Test
    fun scratch() {
        compose.waitForIdle()
        compose.onNode(hasText("Skip")).performClick()
        val fix = Location(LocationManager.FUSED_PROVIDER).apply {
            latitude = 45.40; longitude = -75.75; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        compose.waitForIdle()
        dump("start")
        press(160f, 300f)
        dump("pressed1")
        compose.onNodeWithText("Navigate here").performClick()
        compose.waitForIdle()
        dump("navigated")
        press(160f, 200f)
        dump("pressed2")
    }
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { "<" + it.text + ">" } + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[" + it + "]" } + node.children.flatMap(::texts))
}
