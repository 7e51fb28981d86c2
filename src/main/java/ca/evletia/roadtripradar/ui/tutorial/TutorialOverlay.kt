/*
 * Draws a guided-tour layer for the active tutorial group, with a scrim, a spotlight hole and a
 * caption card. The step list is built from the group, and the view model's step index picks the
 * current step, whose anchor id is looked up in the anchor registry to get its bounds. The Canvas
 * dims everything and cuts the hole over those bounds. The card is then placed in the screen half
 * away from the anchor. Back, Skip, Next and the system back gesture all go to the view model,
 * which owns the group and step index.
 */
package ca.evletia.roadtripradar.ui.tutorial

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.viewmodel.MapViewModel

/** Scrim drawn over the app outside the spotlight. */
private val ScrimColor = Color.Black.copy(alpha = 0.65f)

/** How far the spotlight hole extends past the anchor's bounds, in px. */
private const val SpotlightPaddingPx = 12f

/**
 * Corner radius for ROUNDED_RECT spotlights; it is converted to px below because the Canvas draws
 * in pixels.
 */
private val SpotlightCornerDp = 16.dp

/**
 * In-app overlay tour shown over the app while [MapViewModel.tutorialActiveGroup] is non-null.
 * It's a fullscreen Compose layer that dims the app except for a spotlight hole over whichever
 * part of the UI the current step is describing, located through [LocalTutorialAnchors].
 * Back skips the tour.
 */
@Composable
fun TutorialOverlay(vm: MapViewModel) {
    // With no active group the composable emits nothing, so it is called unconditionally and
    // appears only while a tour runs.
    val group = vm.tutorialActiveGroup ?: return
    // Steps are rebuilt only when the group changes, not on every step change.
    val steps = remember(group) { stepsFor(group) }
    // Clamps a stale or out-of-range index, e.g. index 7 with 5 steps shows step 4 (the last).
    val stepIndex = vm.tutorialStepIndex.coerceIn(0, steps.lastIndex)
    val step = steps[stepIndex]
    val anchorRegistry = LocalTutorialAnchors.current
    // A missing registry or an unregistered anchor both give null, which leads to the
    // centered-card layout below.
    val anchorRect = anchorRegistry?.get(step.anchorId)

    BackHandler { vm.skipTutorial() }

    val density = LocalDensity.current
    val cornerRadiusPx = with(density) { SpotlightCornerDp.toPx() }
    val interactionSource = remember { MutableInteractionSource() }

    // The empty clickable with no indication swallows every tap over the whole screen, including
    // inside the spotlight, so the app underneath cannot be used during the tour.
    BoxWithConstraints(
        Modifier.fillMaxSize().clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = {},
        )
    ) {
        // Screen size in px is compared with anchorRect below, so both are treated as pixels in
        // one coordinate space.
        val screenWidthPx = with(density) { maxWidth.toPx() }
        val screenHeightPx = with(density) { maxHeight.toPx() }

        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        ) {
            // Fill the whole layer with the scrim, then erase a hole over the anchor's bounds.
            // Nothing is drawn inside the hole, so app content there keeps its own normal
            // (un-dimmed) appearance.
            drawRect(color = ScrimColor, size = size)
            // A zero-width or zero-height anchor (e.g. not yet laid out) gets no hole, so the
            // whole screen stays dimmed.
            if (anchorRect != null && anchorRect.width > 0f && anchorRect.height > 0f) {
                val spotlight =
                    Rect(
                        left = (anchorRect.left - SpotlightPaddingPx).coerceAtLeast(0f),
                        top = (anchorRect.top - SpotlightPaddingPx).coerceAtLeast(0f),
                        right = (anchorRect.right + SpotlightPaddingPx).coerceAtMost(size.width),
                        bottom = (anchorRect.bottom + SpotlightPaddingPx).coerceAtMost(size.height),
                    )
                when (step.spotlightShape) {
                    // The radius is half the longer side, so a 100×40 spotlight gets a 50px circle
                    // that spills past the short sides.
                    SpotlightShape.CIRCLE -> drawCircle(
                        color = Color.Black,
                        radius = maxOf(spotlight.width, spotlight.height) / 2f,
                        center = Offset((spotlight.left + spotlight.right) / 2f, (spotlight.top + spotlight.bottom) / 2f),
                        blendMode = BlendMode.DstOut,
                    )
                    SpotlightShape.ROUNDED_RECT -> drawRoundRect(
                        color = Color.Black,
                        topLeft = Offset(spotlight.left, spotlight.top),
                        size = Size(spotlight.width, spotlight.height),
                        cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
                        blendMode = BlendMode.DstOut,
                    )
                }
            }
        }

        // Align the caption card to the half of the screen that has the anchor, padded past the
        // spotlight so it doesn't cover the thing it's describing. Falls back to a centered card
        // if the anchor isn't registered yet.
        val cardMaxWidth = 360.dp
        val cardEdgePadding = 16.dp
        // The card is the screen width minus both edge paddings, capped at 360dp: 320dp wide gives
        // 288dp, and 500dp gives 360dp.
        val cardWidth = (maxWidth - cardEdgePadding * 2).coerceAtMost(cardMaxWidth)
        // A null callback hides Back, which happens on the first step.
        val onBack: (() -> Unit)? = if (stepIndex > 0) ({ vm.tutorialBack() }) else null

        if (anchorRect == null) {
            Box(
                Modifier.fillMaxSize().padding(horizontal = cardEdgePadding),
                contentAlignment = Alignment.Center,
            ) {
                CaptionCard(
                    step = step,
                    stepIndex = stepIndex,
                    stepCount = steps.size,
                    onBack = onBack,
                    onSkip = { vm.skipTutorial() },
                    onNext = { vm.tutorialNext() },
                    modifier = Modifier.widthIn(max = cardMaxWidth).width(cardWidth),
                )
            }
        } else {
            val anchorCenterY = (anchorRect.top + anchorRect.bottom) / 2f
            // An anchor centered above mid-screen puts the card at the top with padding pushing it
            // below the anchor. Otherwise the card sits at the bottom, pushed up above the anchor.
            val placeOnTop = anchorCenterY < screenHeightPx / 2f
            val gapPx = with(density) { 24.dp.toPx() }

            // Distance from the screen top to just past the spotlight's bottom edge. At density 2
            // with the anchor bottom at 400px: 400 + 12 + 48 = 460px, or 230dp.
            val topPadding = if (placeOnTop) {
                with(density) {
                    (anchorRect.bottom + SpotlightPaddingPx + gapPx).coerceIn(0f, screenHeightPx).toDp()
                }
            } else 0.dp
            val bottomPadding = if (placeOnTop) {
                0.dp
            } else {
                // Distance from the screen bottom up to just past the spotlight's top edge. With a
                // 2000px screen, anchor top 1600px and density 2: 2000 − 1600 + 12 + 48 = 460px.
                with(density) {
                    (screenHeightPx - anchorRect.top + SpotlightPaddingPx + gapPx).coerceIn(0f, screenHeightPx).toDp()
                }
            }

            Box(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = cardEdgePadding, vertical = cardEdgePadding),
                contentAlignment = Alignment.TopStart,
            ) {
                CaptionCard(
                    step = step,
                    stepIndex = stepIndex,
                    stepCount = steps.size,
                    onBack = onBack,
                    onSkip = { vm.skipTutorial() },
                    onNext = { vm.tutorialNext() },
                    modifier = Modifier
                        .widthIn(max = cardMaxWidth)
                        .width(cardWidth)
                        .align(if (placeOnTop) Alignment.TopCenter else Alignment.BottomCenter)
                        .padding(top = topPadding, bottom = bottomPadding),
                )
            }
        }
    }
}

/**
 * Renders one step's caption as a rounded elevated Surface: a "step n of count" label, title and
 * body strings from the step's resources, and an action row. The row has Skip on the left and, on
 * the right, an optional Back and a Next button whose label becomes Done on the last step. It
 * holds no state: every action is a callback passed in by TutorialOverlay.
 */
@Composable
private fun CaptionCard(
    step: TutorialStep,
    stepIndex: Int,
    stepCount: Int,
    onBack: (() -> Unit)?,
    onSkip: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 6.dp,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.tutorial_step_progress, stepIndex + 1, stepCount),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = stringResource(step.titleRes),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(step.bodyRes),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onSkip) {
                    Text(stringResource(R.string.tutorial_action_skip))
                }
                // The weighted spacer takes the remaining width, pushing Back and Next to the
                // right edge.
                Spacer(Modifier.weight(1f))
                onBack?.let {
                    TextButton(onClick = it) { Text(stringResource(R.string.tutorial_action_back)) }
                }
                Button(onClick = onNext) {
                    Text(
                        if (stepIndex >= stepCount - 1) {
                            stringResource(R.string.tutorial_action_done)
                        } else {
                            stringResource(R.string.tutorial_action_next)
                        }
                    )
                }
            }
        }
    }
}
