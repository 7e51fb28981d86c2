/*
 * Turns a per-action key function into an index-based key lookup over the captured action list.
 */
package ca.evletia.roadtripradar.ui

class ActionsDrawerKeyLambda(
                                    private val key: (DrawerAction) -> Any,
                                    private val items: List<DrawerAction>,
                                ) : (Int) -> Any {
                                    /**
                                     * Keys cannot be null here, and an index outside items throws.
                                     */
                                    override fun invoke(index: Int): Any = key(items[index])
                                }
