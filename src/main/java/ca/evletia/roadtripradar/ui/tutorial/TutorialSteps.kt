package ca.evletia.roadtripradar.ui.tutorial

import androidx.annotation.StringRes
import ca.evletia.roadtripradar.R

/** The tours; each is completed (finished or skipped) once and remembered by name. */
enum class TutorialGroup { MAP, MENU_MAIN, MENU_MAP, ROUTE_EDITOR }

/** How the spotlight hole over a step's anchor is cut. */
enum class SpotlightShape { CIRCLE, ROUNDED_RECT }

/**
 * One card of a tour. [anchorId] names the control registered with [tutorialAnchor]; null (or
 * an anchor not on screen) centres the card with no spotlight.
 */
data class TutorialStep(
    val anchorId: String?,
    @StringRes val titleRes: Int,
    @StringRes val bodyRes: Int,
    val spotlightShape: SpotlightShape = SpotlightShape.ROUNDED_RECT,
)

/** The steps of [group], in the order the tour shows them. */
fun stepsFor(group: TutorialGroup): List<TutorialStep> = when (group) {
    TutorialGroup.MAP -> listOf(
        TutorialStep(null, R.string.tutorial_map_welcome_title, R.string.tutorial_map_welcome_body),
        TutorialStep("speed", R.string.tutorial_map_speed_title, R.string.tutorial_map_speed_body, SpotlightShape.CIRCLE),
        TutorialStep("compass", R.string.tutorial_map_compass_title, R.string.tutorial_map_compass_body, SpotlightShape.CIRCLE),
        TutorialStep("weather", R.string.tutorial_map_weather_title, R.string.tutorial_map_weather_body),
        TutorialStep("zoom", R.string.tutorial_map_zoom_in_title, R.string.tutorial_map_zoom_in_body),
        TutorialStep("zoom", R.string.tutorial_map_zoom_out_title, R.string.tutorial_map_zoom_out_body),
        TutorialStep("menu", R.string.tutorial_map_menu_title, R.string.tutorial_map_menu_body, SpotlightShape.CIRCLE),
        TutorialStep(null, R.string.tutorial_map_drop_pin_title, R.string.tutorial_map_drop_pin_body),
    )
    TutorialGroup.MENU_MAIN -> listOf(
        TutorialStep(MenuAnchors.SEARCH, R.string.tutorial_menu_location_search_title, R.string.tutorial_menu_location_search_body),
        TutorialStep(MenuAnchors.NEARBY, R.string.tutorial_menu_nearby_places_title, R.string.tutorial_menu_nearby_places_body),
        TutorialStep(MenuAnchors.NORTH_UP, R.string.tutorial_menu_north_up_title, R.string.tutorial_menu_north_up_body),
        TutorialStep(MenuAnchors.RADAR, R.string.tutorial_menu_weather_toggle_title, R.string.tutorial_menu_weather_toggle_body),
        TutorialStep(MenuAnchors.PAGE_MAP, R.string.tutorial_menu_submenu_map_title, R.string.tutorial_menu_submenu_map_body),
        TutorialStep(MenuAnchors.PAGE_WEATHER, R.string.tutorial_menu_submenu_weather_title, R.string.tutorial_menu_submenu_weather_body),
        TutorialStep(MenuAnchors.PAGE_SYSTEM, R.string.tutorial_menu_submenu_system_title, R.string.tutorial_menu_submenu_system_body),
        TutorialStep(MenuAnchors.PAGE_HELP, R.string.tutorial_menu_submenu_help_title, R.string.tutorial_menu_submenu_help_body),
    )
    TutorialGroup.MENU_MAP -> listOf(
        TutorialStep(MenuAnchors.THEME, R.string.tutorial_map_setting_theme_title, R.string.tutorial_map_setting_theme_body),
        TutorialStep(MenuAnchors.UNITS, R.string.tutorial_map_setting_units_title, R.string.tutorial_map_setting_units_body),
        TutorialStep(MenuAnchors.POI_OPACITY, R.string.tutorial_map_setting_poi_opacity_title, R.string.tutorial_map_setting_poi_opacity_body),
        TutorialStep(MenuAnchors.AUTO_ADVANCE, R.string.tutorial_map_setting_auto_advance_toggle_title, R.string.tutorial_map_setting_auto_advance_toggle_body),
        TutorialStep(MenuAnchors.THRESHOLD, R.string.tutorial_map_setting_auto_advance_threshold_title, R.string.tutorial_map_setting_auto_advance_threshold_body),
        TutorialStep(MenuAnchors.OFFSET_PORTRAIT, R.string.tutorial_map_setting_center_offset_portrait_title, R.string.tutorial_map_setting_center_offset_portrait_body),
        TutorialStep(MenuAnchors.OFFSET_LANDSCAPE, R.string.tutorial_map_setting_center_offset_landscape_title, R.string.tutorial_map_setting_center_offset_landscape_body),
    )
    TutorialGroup.ROUTE_EDITOR -> listOf(
        TutorialStep("nav_widget", R.string.tutorial_route_nav_widget_title, R.string.tutorial_route_nav_widget_body),
        TutorialStep(null, R.string.tutorial_route_long_press_out_title, R.string.tutorial_route_long_press_out_body),
        TutorialStep(null, R.string.tutorial_route_long_press_in_title, R.string.tutorial_route_long_press_in_body),
    )
}

/** Anchor ids of the drawer's controls, shared by the steps above and the drawer that marks them. */
object MenuAnchors {
    const val SEARCH = "menu_search"
    const val NEARBY = "menu_nearby"
    const val NORTH_UP = "menu_north_up"
    const val RADAR = "menu_radar"
    const val PAGE_MAP = "menu_page_map"
    const val PAGE_WEATHER = "menu_page_weather"
    const val PAGE_SYSTEM = "menu_page_system"
    const val PAGE_HELP = "menu_page_help"
    const val THEME = "menu_theme"
    const val UNITS = "setting_units"
    const val POI_OPACITY = "setting_poi_opacity"
    const val AUTO_ADVANCE = "setting_auto_advance"
    const val THRESHOLD = "setting_threshold"
    const val OFFSET_PORTRAIT = "setting_offset_portrait"
    const val OFFSET_LANDSCAPE = "setting_offset_landscape"
}
