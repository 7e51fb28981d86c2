package ca.evletia.roadtripradar.ui.tutorial

import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Where each tour anchor sits, in root coordinates. Snapshot state, so the overlay follows a
 * control that moves (a scrolled grid) or leaves the screen.
 */
class TutorialAnchorsState {
    internal val bounds = mutableStateMapOf<String, Rect>()

    /** The bounds of anchor [id]; null for no id or one that is not laid out. */
    operator fun get(id: String?): Rect? = id?.let { bounds[it] }
}

/** The registry of the current screen; null outside one, where anchors register nothing. */
val LocalTutorialAnchors = staticCompositionLocalOf<TutorialAnchorsState?> { null }

@Composable
fun rememberTutorialAnchorsState(): TutorialAnchorsState = remember { TutorialAnchorsState() }

/** Registers this element's bounds under [id] while it is composed. */
fun Modifier.tutorialAnchor(id: String): Modifier = composed {
    val anchors = LocalTutorialAnchors.current ?: return@composed Modifier
    // A control that leaves the composition (closed drawer, scrolled-out row) drops its anchor,
    // so the card centres instead of pointing at a stale spot.
    DisposableEffect(anchors, id) { onDispose { anchors.bounds.remove(id) } }
    Modifier.onGloballyPositioned { anchors.bounds[id] = it.boundsInRoot() }
}
