package ca.evletia.roadtripradar.ui

/**
 * Selector that yields null for every action and never reads its argument.
 */
object ActionsDrawerNullKey : (DrawerAction) -> Nothing? {
                                        override fun invoke(item: DrawerAction): Nothing? = null
                                    }
