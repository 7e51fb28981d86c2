/*
 * Defines each guided tour as an ordered list of steps. MapViewModel indexes stepsFor(group) with
 * tutorialStepIndex and completes the tour when Next is pressed on lastIndex, so list order is
 * display order and list length sets where the tour ends. Each step's anchorId is looked up in
 * TutorialAnchorsState, where a null id or an unregistered anchor yields no bounds. Completion is
 * stored under the enum constant's name, so renaming a TutorialGroup constant makes that tour
 * count as not done.
 */
package ca.evletia.roadtripradar.ui.tutorial

import androidx.annotation.StringRes
import ca.evletia.roadtripradar.R.string as res
import ca.evletia.roadtripradar.ui.tutorial.SpotlightShape.CIRCLE
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup.*

/** The tours; each is completed (finished or skipped) once and remembered by name. */
enum class TutorialGroup { MAP, MENU_MAIN, MENU_MAP, ROUTE_EDITOR }

/** How the spotlight hole over a step's anchor is cut. */
enum class SpotlightShape { CIRCLE, ROUNDED_RECT }

/** A tour card lighting up the control marked `tutorialAnchor(anchorId)`; with none on screen it centres. */
data class TutorialStep(
    val anchorId: String?,
    @StringRes val titleRes: Int,
    @StringRes val bodyRes: Int,
    val spotlightShape: SpotlightShape = SpotlightShape.ROUNDED_RECT,
)

/** The steps of [group], in the order the tour shows them. */
fun stepsFor(group: TutorialGroup): List<TutorialStep> = when (group) {
    /**
     * Eight steps that open and close on unanchored cards; two consecutive steps light the same
     * "zoom" anchor, one for zooming in and one for zooming out.
     */
    MAP -> listOf(
        TutorialStep(null, res.tutorial_map_welcome_title, res.tutorial_map_welcome_body),
        TutorialStep("speed", res.tutorial_map_speed_title, res.tutorial_map_speed_body, CIRCLE),
        TutorialStep("compass", res.tutorial_map_compass_title, res.tutorial_map_compass_body, CIRCLE),
        TutorialStep("weather", res.tutorial_map_weather_title, res.tutorial_map_weather_body),
        TutorialStep("zoom", res.tutorial_map_zoom_in_title, res.tutorial_map_zoom_in_body),
        TutorialStep("zoom", res.tutorial_map_zoom_out_title, res.tutorial_map_zoom_out_body),
        TutorialStep("menu", res.tutorial_map_menu_title, res.tutorial_map_menu_body, CIRCLE),
        TutorialStep(null, res.tutorial_map_drop_pin_title, res.tutorial_map_drop_pin_body),
    )
    /**
     * Every step here points at a menu control; a control not composed at that moment has dropped
     * its anchor, so its card centres.
     */
    MENU_MAIN -> listOf(
        TutorialStep("search", res.tutorial_menu_location_search_title, res.tutorial_menu_location_search_body),
        TutorialStep("nearby", res.tutorial_menu_nearby_places_title, res.tutorial_menu_nearby_places_body),
        TutorialStep("north_up", res.tutorial_menu_north_up_title, res.tutorial_menu_north_up_body),
        TutorialStep("radar", res.tutorial_menu_weather_toggle_title, res.tutorial_menu_weather_toggle_body),
        TutorialStep("page_map", res.tutorial_menu_submenu_map_title, res.tutorial_menu_submenu_map_body),
        TutorialStep("page_weather", res.tutorial_menu_submenu_weather_title, res.tutorial_menu_submenu_weather_body),
        TutorialStep("page_system", res.tutorial_menu_submenu_system_title, res.tutorial_menu_submenu_system_body),
        TutorialStep("page_help", res.tutorial_menu_submenu_help_title, res.tutorial_menu_submenu_help_body),
    )
    /**
     * Seven steps, all with the default rounded-rectangle spotlight.
     */
    MENU_MAP -> listOf(
        TutorialStep("theme", res.tutorial_map_setting_theme_title, res.tutorial_map_setting_theme_body),
        TutorialStep("units", res.tutorial_map_setting_units_title, res.tutorial_map_setting_units_body),
        TutorialStep("poi_opacity", res.tutorial_map_setting_poi_opacity_title, res.tutorial_map_setting_poi_opacity_body),
        TutorialStep("auto_advance", res.tutorial_map_setting_auto_advance_toggle_title, res.tutorial_map_setting_auto_advance_toggle_body),
        TutorialStep("threshold", res.tutorial_map_setting_auto_advance_threshold_title, res.tutorial_map_setting_auto_advance_threshold_body),
        TutorialStep("offset_portrait", res.tutorial_map_setting_center_offset_portrait_title, res.tutorial_map_setting_center_offset_portrait_body),
        TutorialStep("offset_landscape", res.tutorial_map_setting_center_offset_landscape_title, res.tutorial_map_setting_center_offset_landscape_body),
    )
    /**
     * Only the first step is anchored; the two long-press steps have no anchor and show centred.
     */
    ROUTE_EDITOR -> listOf(
        TutorialStep("nav_widget", res.tutorial_route_nav_widget_title, res.tutorial_route_nav_widget_body),
        TutorialStep(null, res.tutorial_route_long_press_out_title, res.tutorial_route_long_press_out_body),
        TutorialStep(null, res.tutorial_route_long_press_in_title, res.tutorial_route_long_press_in_body),
    )
}
