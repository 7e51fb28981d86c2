package ca.evletia.roadtripradar.ui

import android.app.Activity
import android.content.res.XmlResourceParser
import androidx.activity.compose.BackHandler
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import ca.evletia.roadtripradar.BuildConfig
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.model.MapStyle
import ca.evletia.roadtripradar.model.TemperatureUnit
import ca.evletia.roadtripradar.model.WindSpeedUnit
import ca.evletia.roadtripradar.ui.tutorial.MenuAnchors
import ca.evletia.roadtripradar.ui.tutorial.TutorialGroup
import ca.evletia.roadtripradar.ui.tutorial.tutorialAnchor
import ca.evletia.roadtripradar.viewmodel.MapViewModel
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt
import org.xmlpull.v1.XmlPullParser

/**
 * One button of the drawer's grid. [toggleState] is null for a plain action, else whether the
 * thing it switches is on; [tutorialAnchorId] marks it for the drawer tour.
 */
data class DrawerAction(
    val label: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
    val toggleState: Boolean? = null,
    val tutorialAnchorId: String? = null,
)

/** A round icon with its label below; filled with the primary colour while its toggle is on. */
@Composable
fun DrawerActionFab(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
    toggleState: Boolean? = null,
    tutorialAnchorId: String? = null,
) {
    val on = toggleState == true
    val action = if (toggleState == null) {
        Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    } else {
        Modifier.toggleable(value = toggleState, enabled = enabled, role = Role.Switch) { onClick() }
    }
    Column(
        (tutorialAnchorId?.let { Modifier.tutorialAnchor(it) } ?: Modifier)
            .clip(RoundedCornerShape(16.dp))
            .then(action)
            .alpha(if (enabled) 1f else 0.38f)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Surface(
            shape = CircleShape,
            color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer,
            contentColor = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSecondaryContainer,
            modifier = Modifier.size(56.dp),
        ) {
            Box(contentAlignment = Alignment.Center) { Icon(icon, contentDescription = null) }
        }
        Text(label, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center, maxLines = 2)
    }
}

/**
 * The actions drawer over the map while [MapViewModel.showActionsDrawer]: quick actions and the
 * Map, Weather, System and Help pages. Back leaves a page, then closes the drawer. It is drawn
 * in the screen's own window (not a dialog) so the tour overlay can spotlight its buttons.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun ActionsDrawer(vm: MapViewModel, mapStyle: MapStyle, onStyleChange: (MapStyle) -> Unit) {
    if (!vm.showActionsDrawer) return
    val page = rememberSaveable { mutableStateOf(ActionsDrawerPage.Main) }
    val mainGridState = rememberLazyGridState()
    BackHandler { if (page.value == ActionsDrawerPage.Main) vm.closeActionsDrawer() else page.value = ActionsDrawerPage.Main }

    // Each tour starts the first time its page shows.
    LaunchedEffect(page.value) {
        when (page.value) {
            ActionsDrawerPage.Main -> vm.startTutorialIfNotCompleted(TutorialGroup.MENU_MAIN)
            ActionsDrawerPage.Map -> vm.startTutorialIfNotCompleted(TutorialGroup.MENU_MAP)
            else -> Unit
        }
    }

    // ── Scrim and panel ──
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                vm.closeActionsDrawer()
            },
    ) {
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            tonalElevation = 4.dp,
        ) {
            Column(Modifier.navigationBarsPadding().padding(horizontal = 16.dp)) {
                DrawerHeader(vm, page)
                when (page.value) {
                    ActionsDrawerPage.Main -> MainPage(vm, page, mainGridState)
                    ActionsDrawerPage.Map -> SettingsColumn { MapPage(vm) }
                    ActionsDrawerPage.Weather -> SettingsColumn { WeatherPage(vm) }
                    ActionsDrawerPage.System -> SettingsColumn { SystemPage(vm) }
                    ActionsDrawerPage.Help -> SettingsColumn { HelpPage(vm) }
                }
            }
        }
    }
}

/** Title row: back to Main on a sub-page, the page name, and close. */
@Composable
private fun DrawerHeader(vm: MapViewModel, page: MutableState<ActionsDrawerPage>) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (page.value != ActionsDrawerPage.Main) {
            IconButton(onClick = { page.value = ActionsDrawerPage.Main }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
            }
        }
        val title = when (page.value) {
            ActionsDrawerPage.Main -> R.string.cd_quick_actions
            ActionsDrawerPage.Map -> R.string.menu_map
            ActionsDrawerPage.Weather -> R.string.menu_weather
            ActionsDrawerPage.System -> R.string.menu_system
            ActionsDrawerPage.Help -> R.string.menu_help
        }
        Text(stringResource(title), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        IconButton(onClick = { vm.closeActionsDrawer() }) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cd_close))
        }
    }
}

/** Quick actions (one cell each), a divider, then the four pages (two cells each). */
@Composable
private fun MainPage(vm: MapViewModel, page: MutableState<ActionsDrawerPage>, gridState: LazyGridState) {
    // Search, places and themes open their own panels, which the drawer would cover.
    fun closeThen(block: () -> Unit): () -> Unit = { vm.closeActionsDrawer(); block() }
    val actions = listOf(
        DrawerAction(stringResource(R.string.action_location_search), Icons.Filled.Search,
            onClick = closeThen { vm.openPoiSearch() }, tutorialAnchorId = MenuAnchors.SEARCH),
        DrawerAction(stringResource(R.string.action_nearby_places), Icons.Filled.Place,
            onClick = closeThen { vm.openPoiCategoryPicker() }, tutorialAnchorId = MenuAnchors.NEARBY),
        DrawerAction(stringResource(if (vm.isNorthUp) R.string.action_track_bearing else R.string.action_track_north),
            Icons.Filled.Explore, onClick = { vm.isNorthUp = !vm.isNorthUp }, toggleState = vm.isNorthUp,
            tutorialAnchorId = MenuAnchors.NORTH_UP),
        DrawerAction(stringResource(if (vm.weatherActive) R.string.action_radar_off else R.string.action_radar_on),
            Icons.Filled.Radar, toggleState = vm.weatherActive, tutorialAnchorId = MenuAnchors.RADAR,
            onClick = { if (vm.weatherActive) vm.turnOffWeather() else vm.toggleWeatherPlayPause() }),
        DrawerAction(stringResource(if (vm.windEnabled) R.string.action_wind_temp_off else R.string.action_wind_temp_on),
            Icons.Filled.Air, onClick = { vm.windEnabled = !vm.windEnabled }, toggleState = vm.windEnabled),
        // Timeline and legend only show with the radar on.
        DrawerAction(stringResource(if (vm.showTimeline) R.string.action_hide_timeline else R.string.action_show_timeline),
            Icons.Filled.Timeline, enabled = vm.weatherActive, onClick = { vm.showTimeline = !vm.showTimeline },
            toggleState = vm.showTimeline),
        DrawerAction(stringResource(if (vm.showLegend) R.string.action_hide_legend else R.string.action_show_legend),
            Icons.AutoMirrored.Filled.FormatListBulleted, enabled = vm.weatherActive,
            onClick = { vm.showLegend = !vm.showLegend }, toggleState = vm.showLegend),
        DrawerAction(stringResource(R.string.action_choose_theme), Icons.Filled.Palette,
            onClick = closeThen { vm.showThemeSelector = true }),
    )
    fun pageAction(label: String, icon: ImageVector, target: ActionsDrawerPage, anchor: String) =
        DrawerAction(label, icon, onClick = { page.value = target }, tutorialAnchorId = anchor)
    val subMenuActions = listOf(
        pageAction(stringResource(R.string.menu_map), Icons.Filled.Map, ActionsDrawerPage.Map, MenuAnchors.PAGE_MAP),
        pageAction(stringResource(R.string.menu_weather), Icons.Filled.Cloud, ActionsDrawerPage.Weather, MenuAnchors.PAGE_WEATHER),
        pageAction(stringResource(R.string.menu_system), Icons.Filled.Settings, ActionsDrawerPage.System, MenuAnchors.PAGE_SYSTEM),
        pageAction(stringResource(R.string.menu_help), Icons.AutoMirrored.Filled.Help, ActionsDrawerPage.Help, MenuAnchors.PAGE_HELP),
    )

    // The tour points at one button per step; bring it into view first.
    LaunchedEffect(vm.tutorialActiveGroup, vm.tutorialStepIndex) {
        scrollToTutorialStep(vm, actions, subMenuActions, gridState, page)
    }

    val key: (DrawerAction) -> Any = { it.tutorialAnchorId ?: it.label }
    val oneCell: (LazyGridItemSpanScope, DrawerAction) -> GridItemSpan = { _, _ -> GridItemSpan(1) }
    val twoCells: (LazyGridItemSpanScope, DrawerAction) -> GridItemSpan = { _, _ -> GridItemSpan(2) }
    val actionContent = ActionsDrawerItemContent(actions)
    val pageContent = ActionsDrawerItemContentAlt(subMenuActions)
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        state = gridState,
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(
            count = actions.size,
            key = ActionsDrawerKeyLambda(key, actions),
            span = ActionsDrawerSpanLambda(oneCell, actions),
            contentType = ActionsDrawerContentTypeLambda(ActionsDrawerNullContentType, actions),
        ) { actionContent(this, it) }
        item(span = { GridItemSpan(maxLineSpan) }) { HorizontalDivider(Modifier.padding(vertical = 4.dp)) }
        items(
            count = subMenuActions.size,
            key = ActionsDrawerKeyLambdaAlt(key, subMenuActions),
            span = ActionsDrawerSpanLambdaAlt(twoCells, subMenuActions),
            contentType = ActionsDrawerContentTypeLambdaAlt(ActionsDrawerNullKey, subMenuActions),
        ) { pageContent(this, it) }
    }
}

/** A scrolling column for a settings page. */
@Composable
private fun SettingsColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 16.dp), content = content)
}

private fun percent(value: Float): String = NumberFormat.getPercentInstance().format(value)

@Composable
private fun SectionTitle(text: Int) {
    Text(stringResource(text), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

/** Theme, units, place icons and the route's arrival rules; the map tour walks these rows. */
@Composable
private fun MapPage(vm: MapViewModel) {
    FilledTonalButton(onClick = { vm.closeActionsDrawer(); vm.showThemeSelector = true },
        modifier = Modifier.tutorialAnchor(MenuAnchors.THEME)) {
        Icon(Icons.Filled.Palette, contentDescription = null)
        Text(stringResource(R.string.action_choose_theme), modifier = Modifier.padding(start = 8.dp))
    }
    GloveChoiceRow(stringResource(R.string.settings_speed_distance_units),
        listOf(true to stringResource(R.string.settings_metric), false to stringResource(R.string.settings_imperial)),
        selected = vm.useMetric, onSelect = { vm.useMetric = it }, modifier = Modifier.tutorialAnchor(MenuAnchors.UNITS))
    GloveSliderRow(stringResource(R.string.settings_places_icon_opacity), percent(vm.poiIconOpacity),
        vm.poiIconOpacity, { vm.poiIconOpacity = it }, 0.1f..1f, Modifier.tutorialAnchor(MenuAnchors.POI_OPACITY))
    GloveSwitchRow(stringResource(R.string.settings_auto_advance_toggle), vm.autoAdvanceEnabled,
        { vm.autoAdvanceEnabled = it }, Modifier.tutorialAnchor(MenuAnchors.AUTO_ADVANCE))
    // Stored in metres; shown in yards when the units are imperial.
    val thresholdM = vm.autoAdvanceThresholdM
    GloveSliderRow(
        label = stringResource(R.string.settings_auto_advance_threshold),
        valueText = if (vm.useMetric) stringResource(R.string.threshold_meters_format, thresholdM)
                    else stringResource(R.string.threshold_yards_format, (thresholdM / METRES_PER_YARD).roundToInt()),
        value = thresholdM.toFloat(),
        onValueChange = { vm.autoAdvanceThresholdM = it.roundToInt() },
        valueRange = 25f..500f,
        steps = 18,
        enabled = vm.autoAdvanceEnabled,
        modifier = Modifier.tutorialAnchor(MenuAnchors.THRESHOLD),
    )
    GloveSliderRow(stringResource(R.string.settings_map_center_offset_portrait), percent(vm.mapCenterOffsetPortraitFraction),
        vm.mapCenterOffsetPortraitFraction, { vm.mapCenterOffsetPortraitFraction = it }, 0.1f..0.9f,
        Modifier.tutorialAnchor(MenuAnchors.OFFSET_PORTRAIT))
    GloveSliderRow(stringResource(R.string.settings_map_center_offset_landscape), percent(vm.mapCenterOffsetLandscapeFraction),
        vm.mapCenterOffsetLandscapeFraction, { vm.mapCenterOffsetLandscapeFraction = it }, 0.1f..0.9f,
        Modifier.tutorialAnchor(MenuAnchors.OFFSET_LANDSCAPE))
}

private const val METRES_PER_YARD = 0.9144

@Composable
private fun WeatherPage(vm: MapViewModel) {
    GloveSliderRow(stringResource(R.string.settings_weather_radar_opacity), percent(vm.radarOpacity),
        vm.radarOpacity, { vm.radarOpacity = it }, 0.1f..1f)
    GloveChoiceRow(stringResource(R.string.settings_wind_speed_units),
        listOf(WindSpeedUnit.KMH to stringResource(R.string.unit_kmh), WindSpeedUnit.MPH to stringResource(R.string.unit_mph),
            WindSpeedUnit.KNOTS to stringResource(R.string.unit_knots)),
        selected = vm.windSpeedUnit, onSelect = { vm.windSpeedUnit = it })
    GloveChoiceRow(stringResource(R.string.settings_temperature_units),
        listOf(TemperatureUnit.CELSIUS to stringResource(R.string.unit_celsius),
            TemperatureUnit.FAHRENHEIT to stringResource(R.string.unit_fahrenheit),
            TemperatureUnit.KELVIN to stringResource(R.string.unit_kelvin)),
        selected = vm.temperatureUnit, onSelect = { vm.temperatureUnit = it })
}

/** Widget sizes and screen settings, then GPS, language, reset and quit. */
@Composable
private fun SystemPage(vm: MapViewModel) {
    val context = LocalContext.current
    SectionTitle(R.string.settings_display)
    val sizes = 40f..120f
    GloveSliderRow(stringResource(R.string.settings_speedometer_size), "${vm.speedSize.roundToInt()}", vm.speedSize, { vm.speedSize = it }, sizes)
    GloveSliderRow(stringResource(R.string.settings_nav_widget_size), "${vm.navWidgetSize.roundToInt()}", vm.navWidgetSize, { vm.navWidgetSize = it }, sizes)
    GloveSliderRow(stringResource(R.string.settings_compass_size), "${vm.compassWidgetSize.roundToInt()}", vm.compassWidgetSize, { vm.compassWidgetSize = it }, sizes)
    GloveSliderRow(stringResource(R.string.settings_weather_widget_size), "${vm.weatherWidgetSize.roundToInt()}", vm.weatherWidgetSize, { vm.weatherWidgetSize = it }, sizes)
    GloveSliderRow(stringResource(R.string.settings_status_icon_opacity), percent(vm.gpsIconOpacity),
        vm.gpsIconOpacity, { vm.gpsIconOpacity = it }, 0.1f..1f)
    GloveSwitchRow(stringResource(R.string.settings_keep_screen_on), vm.keepScreenOn, { vm.keepScreenOn = it })

    SectionTitle(R.string.settings_misc)
    // No string names this setting, so the GPS icon labels it.
    GloveSwitchRow(label = "", checked = vm.useGps, onCheckedChange = { vm.useGps = it }, icon = Icons.Filled.GpsFixed)
    // Languages the app ships, from locales_config; an empty tag follows the system.
    val tags = remember { context.resources.getXml(R.xml.locales_config).use { it.localeTags() } }
    var current by remember { mutableStateOf(AppCompatDelegate.getApplicationLocales().toLanguageTags()) }
    GloveChoiceRow(stringResource(R.string.settings_language),
        listOf("" to stringResource(R.string.language_system_default)) +
            tags.map { tag -> tag to Locale.forLanguageTag(tag).let { it.getDisplayName(it) } },
        selected = current,
        onSelect = { tag ->
            current = tag
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        })

    var confirmReset by remember { mutableStateOf(false) }
    var confirmQuit by remember { mutableStateOf(false) }
    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = { confirmReset = true }) { Text(stringResource(R.string.action_reset)) }
        OutlinedButton(onClick = { confirmQuit = true }) { Text(stringResource(R.string.action_quit)) }
    }
    if (confirmReset) {
        ConfirmDialog(R.string.dialog_reset_title, R.string.dialog_reset_message, R.string.action_reset,
            onConfirm = { vm.resetSettings() }, onDismiss = { confirmReset = false })
    }
    if (confirmQuit) {
        ConfirmDialog(R.string.dialog_quit_title, R.string.dialog_quit_message, R.string.action_quit,
            onConfirm = { (context as? Activity)?.finish() }, onDismiss = { confirmQuit = false })
    }
}

/** The `locale` names in a locales_config document. */
private fun XmlResourceParser.localeTags(): List<String> = buildList {
    while (next() != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG && name == "locale") {
            getAttributeValue(ANDROID_NS, "name")?.let(::add)
        }
    }
}

private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

@Composable
private fun ConfirmDialog(title: Int, message: Int, confirm: Int, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(message)) },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text(stringResource(confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** Guides, terms, legend, changelog, the tour again, and the version. */
@Composable
private fun HelpPage(vm: MapViewModel) {
    Text(stringResource(R.string.menu_help_info), style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    @Composable
    fun Entry(title: Int, supporting: Int? = null, onClick: (() -> Unit)? = null) = ListItem(
        headlineContent = { Text(stringResource(title)) },
        supportingContent = supporting?.let { res -> @Composable { Text(stringResource(res)) } },
        modifier = onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier,
    )
    // The code names no address for the guide or the privacy policy, so these rows only describe.
    Entry(R.string.help_documentation, R.string.help_documentation_info)
    Entry(R.string.help_privacy_policy)
    Entry(R.string.help_terms) { vm.openTerms() }
    Entry(R.string.help_radar_legend) { vm.openLegendDetail() }
    Entry(R.string.help_changelog) { vm.openFullChangelog() }
    // The map tour points at the map's controls, so the drawer gets out of the way.
    Entry(R.string.help_show_tutorial) { vm.closeActionsDrawer(); vm.startTutorial(TutorialGroup.MAP) }
    Text(stringResource(R.string.version_label, BuildConfig.VERSION_NAME), style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
}
