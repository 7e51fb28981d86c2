/*
 * Draws one drawer entry as a DrawerActionFab, picking the action by index from the captured list;
 * its signature takes a lazy grid item scope and an index.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class ActionsDrawerItemContentAlt(
                                    private val items: List<DrawerAction>,
                                ) {
                                    @Composable
                                    operator fun invoke(scope: LazyGridItemScope, index: Int) {
                                        // An index outside items throws IndexOutOfBoundsException
                                        // before anything is drawn.
                                        val action = items[index]
                                        // Label, icon, enabled flag and click handler are passed
                                        // by position, so their order must match DrawerActionFab's
                                        // parameters; toggle state and tutorial anchor go by name.
                                        DrawerActionFab(
                                            action.label,
                                            action.icon,
                                            action.enabled,
                                            action.onClick,
                                            toggleState = action.toggleState,
                                            tutorialAnchorId = action.tutorialAnchorId,
                                        )
                                    }
                                }
