/*
 * Lists the pages the actions drawer can switch between; scrollToTutorialStep scrolls only on
 * Main.
 */
package ca.evletia.roadtripradar.ui

internal enum class ActionsDrawerPage { Main, Map, Weather, System, Help }
