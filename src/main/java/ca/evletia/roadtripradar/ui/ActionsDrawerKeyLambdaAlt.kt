package ca.evletia.roadtripradar.ui

/**
 * Same adapter as ActionsDrawerKeyLambda: index must fall within items.
 */
class ActionsDrawerKeyLambdaAlt(
                                    private val key: (DrawerAction) -> Any,
                                    private val items: List<DrawerAction>,
                                ) : (Int) -> Any {
                                    override fun invoke(index: Int): Any = key(items[index])
                                }
