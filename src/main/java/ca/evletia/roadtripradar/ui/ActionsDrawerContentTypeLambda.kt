/*
 * Turns a per-action content type function into an index-based one by reading the action at that
 * index from the captured list.
 */
package ca.evletia.roadtripradar.ui

class ActionsDrawerContentTypeLambda(
                                    private val contentType: (DrawerAction) -> Any?,
                                    private val items: List<DrawerAction>,
                                ) : (Int) -> Any? {
                                    /**
                                     * An index outside items throws IndexOutOfBoundsException.
                                     */
                                    override fun invoke(index: Int): Any? = contentType(items[index])
                                }
