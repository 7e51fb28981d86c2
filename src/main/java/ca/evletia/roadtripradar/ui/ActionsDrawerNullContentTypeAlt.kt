package ca.evletia.roadtripradar.ui

/**
 * Content type selector that yields null for every action and never reads its argument.
 */
object ActionsDrawerNullContentTypeAlt : (DrawerAction) -> Nothing? {
                                        override fun invoke(item: DrawerAction): Nothing? = null
                                    }
