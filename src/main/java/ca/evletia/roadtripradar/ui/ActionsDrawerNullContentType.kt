/*
 * Gives every drawer action the same null content type and ignores the action passed in.
 */
package ca.evletia.roadtripradar.ui

object ActionsDrawerNullContentType : (DrawerAction) -> Nothing? {
                                                override fun invoke(item: DrawerAction): Nothing? = null
                                            }
