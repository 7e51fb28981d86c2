/*
 * Turns a per-action span function into an index-based span callback by reading the action at that
 * index from the captured list.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ActionsDrawerSpanLambda(
                                    private val span: (LazyGridItemSpanScope, DrawerAction) -> GridItemSpan,
                                    private val items: List<DrawerAction>,
                                ) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
                                    /**
                                     * The span scope is passed through unchanged, so the action's
                                     * span can use values like maxLineSpan; an out-of-range index
                                     * throws.
                                     */
                                    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
                                        span(scope, items[index])
                                }
