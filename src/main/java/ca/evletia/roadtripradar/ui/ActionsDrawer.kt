/*
 * Draws the app's bottom action drawer over the map, with a grid of quick actions on its main page
 * and four settings pages reached from it. ActionsDrawer owns which page shows and the main grid's
 * scroll state. MainPage builds DrawerAction values and lays them out as DrawerActionFab cells,
 * and the other pages read and write MapViewModel properties through shared slider, choice and
 * switch rows. Page titles come from pageTitles by ActionsDrawerPage ordinal, and tutorial anchors
 * on rows and buttons let the tour started for each page point at them.
 */
package ca.evletia.roadtripradar.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.*
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.*
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.*
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import ca.evletia.roadtripradar.BuildConfig
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.model.*
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.ui.tutorial.tutorialAnchor
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.reflect.KMutableProperty0
import org.xmlpull.v1.XmlPullParser

/** One button of the drawer's grid; [toggleState] is null for a plain action, else whether its switch is on. */
data class DrawerAction(
    val label: String, val icon: ImageVector, val enabled: Boolean = true, val onClick: () -> Unit,
    val toggleState: Boolean? = null, val tutorialAnchorId: String? = null,
)

/** A round icon with its label below; filled with the primary colour while its toggle is on. */
@Composable
fun DrawerActionFab(label: String, icon: ImageVector, enabled: Boolean, onClick: () -> Unit,
                    toggleState: Boolean? = null, tutorialAnchorId: String? = null) {
    /**
     * Only an explicit true counts as on; a null toggleState is a plain action and draws unfilled.
     */
    val on = toggleState == true
    /**
     * Colours are read once here for both the icon tint and its circle fill.
     */
    val colors = MaterialTheme.colorScheme
    /**
     * A plain action gets a button role, while a toggle gets a switch role whose value is
     * toggleState. A disabled item fades to 38% alpha and ignores taps.
     */
    Column(
        (tutorialAnchorId?.let { Modifier.tutorialAnchor(it) } ?: Modifier).clip(RoundedCornerShape(16.dp))
            .then(
                if (toggleState == null) Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                else Modifier.toggleable(value = toggleState, enabled = enabled, role = Role.Switch) { onClick() },
            )
            .alpha(if (enabled) 1f else 0.38f).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The icon has no description of its own; the label Text under it names the button. The
        // icon sits in a 56 dp circle with 16 dp padding.
        Icon(icon, contentDescription = null, tint = if (on) colors.onPrimary else colors.onSecondaryContainer,
            modifier = Modifier.size(56.dp).background(if (on) colors.primary else colors.secondaryContainer, CircleShape).padding(16.dp))
        // Long labels wrap to at most two lines, centred under the icon.
        Text(label, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center, maxLines = 2)
    }
}

/**
 * The drawer over the map while [MapViewModel.showActionsDrawer], in the screen's own window (not a dialog)
 * so the tour can spotlight its buttons. [mapStyle]/[onStyleChange] go unused: the theme selector gets them.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun ActionsDrawer(vm: MapViewModel, mapStyle: MapStyle, onStyleChange: (MapStyle) -> Unit) {
    // Returning here drops the page state below from composition, so each opening starts on the
    // main page.
    if (!vm.showActionsDrawer) return
    // The page survives recreation such as rotation while the drawer stays open.
    val page = rememberSaveable { mutableStateOf(ActionsDrawerPage.Main) }
    // The grid state is held here, not in MainPage, so the main grid keeps its scroll position
    // after visiting a sub-page and coming back.
    val mainGridState = rememberLazyGridState()
    // Read each composition, so the BackHandler and header below follow the current page.
    val onMain = page.value == ActionsDrawerPage.Main
    // Back leaves a page first, then closes the drawer.
    BackHandler { if (onMain) vm.closeActionsDrawer() else page.value = ActionsDrawerPage.Main }
    // Each tour starts the first time its page shows.
    LaunchedEffect(page.value) {
        // The weather, system and help pages start no tour here.
        if (onMain) vm.startTutorialIfNotCompleted(TutorialGroup.MENU_MAIN)
        if (page.value == ActionsDrawerPage.Map) vm.startTutorialIfNotCompleted(TutorialGroup.MENU_MAP)
    }

    // ── Scrim and panel ──
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { vm.closeActionsDrawer() },
    ) {
        // The panel fills 85% of the height and at most 640 dp of width, centred at the bottom on
        // wide screens.
        Surface(
            Modifier.align(Alignment.BottomCenter).widthIn(max = 640.dp).fillMaxWidth().fillMaxHeight(0.85f)
                .clickable(interactionSource = null, indication = null) {}, // a tap on the panel is not one on the scrim
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), tonalElevation = 4.dp,
        ) {
            // Keeps the content above the system navigation bar.
            Column(Modifier.navigationBarsPadding().padding(horizontal = 16.dp)) {
                // ── Header: back on a sub-page, the page name, close ──
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The back arrow shows only on a sub-page and always returns to the main page,
                    // never further back.
                    if (!onMain) {
                        IconButton(onClick = { page.value = ActionsDrawerPage.Main }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                        }
                    }
                    // pageTitles is indexed by ordinal, so it must list titles in
                    // ActionsDrawerPage order.
                    Text(stringResource(pageTitles[page.value.ordinal]), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    // Close shuts the drawer from any page.
                    IconButton(onClick = { vm.closeActionsDrawer() }) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cd_close))
                    }
                }
                // The main page scrolls inside its own lazy grid. Sub-pages instead sit in a
                // scrolling Column, since a lazy grid cannot be measured inside an unbounded
                // vertical scroll.
                if (onMain) MainPage(vm, page, mainGridState) else {
                    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
                        // Main never reaches this when, because onMain handles it, so else stands
                        // for Help.
                        when (page.value) {
                            ActionsDrawerPage.Map -> MapPage(vm)
                            ActionsDrawerPage.Weather -> WeatherPage(vm)
                            ActionsDrawerPage.System -> SystemPage(vm)
                            else -> HelpPage(vm)
                        }
                    }
                }
            }
        }
    }
}

/** Names of the pages, in [ActionsDrawerPage] order. */
private val pageTitles = listOf(R.string.cd_quick_actions, R.string.menu_map, R.string.menu_weather, R.string.menu_system, R.string.menu_help)

/** Quick actions (one cell each), a divider, then the four pages (two cells each). */
@Composable
private fun MainPage(vm: MapViewModel, page: MutableState<ActionsDrawerPage>, gridState: LazyGridState) {
    // Search, places and themes open their own panels, which the drawer would cover.
    fun closeThen(block: () -> Unit): () -> Unit = { vm.closeActionsDrawer(); block() }
    // A switch whose label names what a tap will do.
    @Composable
    fun toggle(on: KMutableProperty0<Boolean>, whenOn: Int, whenOff: Int, icon: ImageVector, enabled: Boolean = true, anchor: String? = null) =
        DrawerAction(stringResource(if (on.get()) whenOn else whenOff), icon, enabled, { on.set(!on.get()) }, on.get(), anchor)
    // Read once per composition for the radar label, its on state, and whether the timeline and
    // legend switches are enabled.
    val radar = vm.weatherActive
    // List order is grid order, and it fills the four columns row by row.
    val actions = listOf(
        DrawerAction(stringResource(R.string.action_location_search), Icons.Filled.Search,
            onClick = closeThen { vm.openPoiSearch() }, tutorialAnchorId = "search"),
        DrawerAction(stringResource(R.string.action_nearby_places), Icons.Filled.Place,
            onClick = closeThen { vm.openPoiCategoryPicker() }, tutorialAnchorId = "nearby"),
        toggle(vm::isNorthUp, R.string.action_track_bearing, R.string.action_track_north, Icons.Filled.Explore, anchor = "north_up"),
        DrawerAction(stringResource(if (radar) R.string.action_radar_off else R.string.action_radar_on),
            Icons.Filled.Radar, toggleState = radar, tutorialAnchorId = "radar",
            onClick = { if (vm.weatherActive) vm.turnOffWeather() else vm.toggleWeatherPlayPause() }),
        toggle(vm::windEnabled, R.string.action_wind_temp_off, R.string.action_wind_temp_on, Icons.Filled.Air),
        // Timeline and legend only show with the radar on.
        toggle(vm::showTimeline, R.string.action_hide_timeline, R.string.action_show_timeline, Icons.Filled.Timeline, radar),
        toggle(vm::showLegend, R.string.action_hide_legend, R.string.action_show_legend, Icons.AutoMirrored.Filled.FormatListBulleted, radar),
        DrawerAction(stringResource(R.string.action_choose_theme), Icons.Filled.Palette, onClick = closeThen { vm.showThemeSelector = true }),
    )
    // Anchors "page_map", "page_weather", … as the tour's steps name them.
    val subMenuActions = ActionsDrawerPage.entries.drop(1)
        .zip(listOf(Icons.Filled.Map, Icons.Filled.Cloud, Icons.Filled.Settings, Icons.AutoMirrored.Filled.Help)) { target, icon ->
            DrawerAction(stringResource(pageTitles[target.ordinal]), icon, onClick = { page.value = target },
                tutorialAnchorId = "page_" + target.name.lowercase())
        }

    // The tour points at one button per step; bring it into view first.
    LaunchedEffect(vm.tutorialActiveGroup, vm.tutorialStepIndex) { scrollToTutorialStep(vm, actions, subMenuActions, gridState, page) }

    // Grid keys must be unique, so an action without a tutorial anchor relies on its label text
    // being different from every other key.
    val key: (DrawerAction) -> Any = { it.tutorialAnchorId ?: it.label }
    val actionContent = ActionsDrawerItemContent(actions)
    val pageContent = ActionsDrawerItemContentAlt(subMenuActions)
    // Four fixed columns. The quick actions get one cell each, eight filling two rows, and the
    // four pages get two cells each, two per row.
    LazyVerticalGrid(GridCells.Fixed(4), state = gridState, contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(
            count = actions.size,
            key = ActionsDrawerKeyLambda(key, actions),
            span = ActionsDrawerSpanLambda({ _, _ -> GridItemSpan(1) }, actions),
            contentType = ActionsDrawerContentTypeLambda(ActionsDrawerNullContentType, actions),
        ) { actionContent(this, it) }
        // The divider spans the whole row, whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) { HorizontalDivider(Modifier.padding(vertical = 4.dp)) }
        items(
            count = subMenuActions.size,
            key = ActionsDrawerKeyLambdaAlt(key, subMenuActions),
            span = ActionsDrawerSpanLambdaAlt({ _, _ -> GridItemSpan(2) }, subMenuActions),
            contentType = ActionsDrawerContentTypeLambdaAlt(ActionsDrawerNullContentTypeAlt, subMenuActions),
        ) { pageContent(this, it) }
    }
}

/** A slider for a 0–1 [setting], shown as a percentage. */
@Composable
private fun PercentRow(label: Int, setting: KMutableProperty0<Float>, range: ClosedFloatingPointRange<Float>, anchor: String? = null) =
    GloveSliderRow(stringResource(label), NumberFormat.getPercentInstance().format(setting.get()), setting.get(),
        setting::set, range, anchor?.let { Modifier.tutorialAnchor(it) } ?: Modifier)

/** A chip per one of [values], labelled by [labels] in the same order. */
@Composable
private fun <T> ChoiceRow(label: Int, values: List<T>, labels: List<Int>, selected: T, onSelect: (T) -> Unit, modifier: Modifier = Modifier) =
    GloveChoiceRow(stringResource(label), values.zip(labels) { v, res -> v to stringResource(res) }, selected, onSelect, modifier)

/** Theme, units, place icons and the route's arrival rules; the map tour walks these rows. */
@Composable
private fun MapPage(vm: MapViewModel) {
    FilledTonalButton(onClick = { vm.closeActionsDrawer(); vm.showThemeSelector = true }, Modifier.tutorialAnchor("theme")) {
        Icon(Icons.Filled.Palette, contentDescription = null)
        Text(stringResource(R.string.action_choose_theme), modifier = Modifier.padding(start = 8.dp))
    }
    // true maps to the metric label and false to the imperial one, by position in the two lists.
    ChoiceRow(R.string.settings_speed_distance_units, listOf(true, false), listOf(R.string.settings_metric, R.string.settings_imperial),
        vm.useMetric, { vm.useMetric = it }, Modifier.tutorialAnchor("units"))
    // Place icons can fade to 10% but never disappear entirely.
    PercentRow(R.string.settings_places_icon_opacity, vm::poiIconOpacity, 0.1f..1f, "poi_opacity")
    // The threshold slider below is disabled while this switch is off.
    GloveSwitchRow(stringResource(R.string.settings_auto_advance_toggle), vm.autoAdvanceEnabled,
        { vm.autoAdvanceEnabled = it }, Modifier.tutorialAnchor("auto_advance"))
    // Stored in metres; shown in yards (0.9144 m each) when the units are imperial.
    val metres = vm.autoAdvanceThresholdM
    // Material sliders count steps as points between the ends, so 18 steps over 25–500 give 20
    // positions 25 m apart. In imperial units, 100 m shows as 100 / 0.9144 ≈ 109 yards while still
    // being stored as 100.
    GloveSliderRow(
        label = stringResource(R.string.settings_auto_advance_threshold),
        valueText = if (vm.useMetric) stringResource(R.string.threshold_meters_format, metres)
                    else stringResource(R.string.threshold_yards_format, (metres / 0.9144).roundToInt()),
        value = metres.toFloat(), onValueChange = { vm.autoAdvanceThresholdM = it.roundToInt() }, valueRange = 25f..500f,
        steps = 18, enabled = vm.autoAdvanceEnabled, modifier = Modifier.tutorialAnchor("threshold"),
    )
    // The portrait and landscape offsets are stored separately, each limited to 10–90%.
    PercentRow(R.string.settings_map_center_offset_portrait, vm::mapCenterOffsetPortraitFraction, 0.1f..0.9f, "offset_portrait")
    PercentRow(R.string.settings_map_center_offset_landscape, vm::mapCenterOffsetLandscapeFraction, 0.1f..0.9f, "offset_landscape")
}

/**
 * Radar opacity and the wind and temperature units. Each unit's label list must follow the order
 * of that enum's entries, since ChoiceRow pairs them by position.
 */
@Composable
private fun WeatherPage(vm: MapViewModel) {
    // As with icons, the radar can fade to 10% but not be hidden here; turning it off is a quick
    // action.
    PercentRow(R.string.settings_weather_radar_opacity, vm::radarOpacity, 0.1f..1f)
    ChoiceRow(R.string.settings_wind_speed_units, WindSpeedUnit.entries,
        listOf(R.string.unit_kmh, R.string.unit_mph, R.string.unit_knots), vm.windSpeedUnit, { vm.windSpeedUnit = it })
    ChoiceRow(R.string.settings_temperature_units, TemperatureUnit.entries,
        listOf(R.string.unit_celsius, R.string.unit_fahrenheit, R.string.unit_kelvin), vm.temperatureUnit, { vm.temperatureUnit = it })
}

/**
 * Small primary-coloured heading that separates groups on the system page.
 */
@Composable
private fun SectionTitle(text: Int) {
    Text(stringResource(text), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

/** Widget sizes and screen settings, then GPS, language, reset and quit. */
@Composable
private fun SystemPage(vm: MapViewModel) {
    // The context supplies the locale XML and, on quit, the Activity to finish.
    val context = LocalContext.current
    SectionTitle(R.string.settings_display)
    // All four widget sizes share one 40–120 range and show their value rounded to a whole number.
    listOf(
        R.string.settings_speedometer_size to vm::speedSize,
        R.string.settings_nav_widget_size to vm::navWidgetSize,
        R.string.settings_compass_size to vm::compassWidgetSize,
        R.string.settings_weather_widget_size to vm::weatherWidgetSize,
    ).forEach { (label, size) ->
        GloveSliderRow(stringResource(label), "${size.get().roundToInt()}", size.get(), size::set, 40f..120f)
    }
    // The status icon uses the same 10–100% percentage slider as the other opacities.
    PercentRow(R.string.settings_status_icon_opacity, vm::gpsIconOpacity, 0.1f..1f)
    GloveSwitchRow(stringResource(R.string.settings_keep_screen_on), vm.keepScreenOn, { vm.keepScreenOn = it })

    // The misc section holds the GPS switch, the language choice, and the reset and quit buttons.
    SectionTitle(R.string.settings_misc)
    // No string names this setting, so the GPS icon labels it.
    GloveSwitchRow(label = "", checked = vm.useGps, onCheckedChange = { vm.useGps = it }, icon = Icons.Filled.GpsFixed)
    // Languages the app ships, from the `locale` entries of locales_config; an empty tag follows the system.
    val tags = remember {
        // Parsed once while this page stays composed, not on every recomposition.
        context.resources.getXml(R.xml.locales_config).use { xml ->
            buildList {
                // The loop walks every parse event to the end of the document and keeps the
                // android:name attribute of each locale element, skipping any without one.
                while (xml.next() != XmlPullParser.END_DOCUMENT) {
                    if (xml.eventType == XmlPullParser.START_TAG && xml.name == "locale")
                        xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name")?.let(::add)
                }
            }
        }
    }
    // An empty application locale list gives the empty tag, which selects the system default chip.
    // Choosing a tag applies it app-wide through AppCompat, and the empty tag clears it.
    var current by remember { mutableStateOf(AppCompatDelegate.getApplicationLocales().toLanguageTags()) }
    // Each language is named in its own language, so "fr" shows as "français".
    GloveChoiceRow(stringResource(R.string.settings_language),
        listOf("" to stringResource(R.string.language_system_default)) + tags.map { tag -> tag to Locale.forLanguageTag(tag).let { it.getDisplayName(it) } },
        selected = current, onSelect = { current = it; AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(it)) })

    // ── Reset and quit, each confirmed first ──
    var confirm by remember { mutableStateOf<Int?>(null) }
    // Either button only records which action to confirm; nothing happens until the dialog's
    // confirm.
    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf(R.string.action_reset, R.string.action_quit).forEach { action ->
            OutlinedButton(onClick = { confirm = action }) { Text(stringResource(action)) }
        }
    }
    // confirm holds the string id of the pending action, which also serves as the dialog's confirm
    // label. Null means no dialog.
    confirm?.let { action ->
        val reset = action == R.string.action_reset
        // Title and message are picked by whether the pending action is reset or quit.
        val (title, message) = if (reset) R.string.dialog_reset_title to R.string.dialog_reset_message
                               else R.string.dialog_quit_title to R.string.dialog_quit_message
        // Both buttons and a dismiss clear confirm first, so the dialog closes whichever way it
        // ends. Quit finishes the Activity only when the context is one.
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(stringResource(title)) },
            text = { Text(stringResource(message)) },
            confirmButton = {
                TextButton(onClick = { confirm = null; if (reset) vm.resetSettings() else (context as? Activity)?.finish() }) {
                    // The confirm button repeats the action's own name, for example the reset
                    // label.
                    Text(stringResource(action))
                }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

/** Guides, terms, legend, changelog, the tour again, and the version. */
@Composable
private fun HelpPage(vm: MapViewModel) {
    // Help text in a muted colour sits above the entries.
    Text(stringResource(R.string.menu_help_info), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    @Composable
    fun Entry(title: Int, onClick: (() -> Unit)? = null) = ListItem(
        headlineContent = { Text(stringResource(title)) },
        modifier = onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier,
    )
    // The code names no address for the guide or the privacy policy, so these rows only describe.
    ListItem(headlineContent = { Text(stringResource(R.string.help_documentation)) },
        supportingContent = { Text(stringResource(R.string.help_documentation_info)) })
    // Without an onClick the Entry gets no clickable modifier, so this row shows its title but
    // does nothing on tap.
    Entry(R.string.help_privacy_policy)
    // The terms, legend and changelog entries open their views through the view model and leave
    // the drawer as it is.
    Entry(R.string.help_terms) { vm.openTerms() }
    Entry(R.string.help_radar_legend) { vm.openLegendDetail() }
    Entry(R.string.help_changelog) { vm.openFullChangelog() }
    // The map tour points at the map's controls, so the drawer gets out of the way.
    Entry(R.string.help_show_tutorial) { vm.closeActionsDrawer(); vm.startTutorial(TutorialGroup.MAP) }
    // The version label is filled with BuildConfig.VERSION_NAME, the same name readUrl sends in
    // its User-Agent.
    Text(stringResource(R.string.version_label, BuildConfig.VERSION_NAME), style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
}
