/*
 * Scrolls the drawer's main grid to the entry the current tutorial step points at, but only while
 * the main menu tutorial runs and the drawer shows its main page.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.ui.tutorial.stepsFor
import ca.evletia.roadtripradar.viewmodel.MapViewModel

internal suspend fun scrollToTutorialStep(
    vm: MapViewModel,
    actions: List<DrawerAction>,
    subMenuActions: List<DrawerAction>,
    mainGridState: LazyGridState,
    drawerPage: MutableState<ActionsDrawerPage>,
) {
    val group = vm.tutorialActiveGroup
    if (group != TutorialGroup.MENU_MAIN) return
    if (drawerPage.value != ActionsDrawerPage.Main) return

    // Stops when the step index is past the group's steps or the step has no anchor.
    val step = stepsFor(group).getOrNull(vm.tutorialStepIndex) ?: return
    val anchorId = step.anchorId ?: return

    // Sub-menu items are laid out after the main actions and one extra slot.
    val idx = actions.indexOfFirst { it.tutorialAnchorId == anchorId }.let { found ->
        if (found >= 0) found
        else subMenuActions.indexOfFirst { it.tutorialAnchorId == anchorId }
            .let { subFound -> if (subFound >= 0) actions.size + (if (subMenuActions.isEmpty()) 0 else 1) + subFound else -1 }
    }
    // For example, with 5 main actions and 3 sub-menu actions, a match at sub-menu index 2 gives 5
    // + 1 + 2 = 8; no match in either list gives -1, so nothing scrolls.
    if (idx < 0) return
    mainGridState.animateScrollToItem(idx)
}
