/*
 * Shows the radar colour scale two ways: a compact tappable list beside the map, and a bottom
 * sheet giving each intensity's reflectivity and rate. Both private tables refer to the same
 * colour values, so a swatch in the legend and its row in the sheet match. A tap on the legend
 * calls openLegendDetail, which sets showLegendDetail. LegendDetailSheet composes only while that
 * flag is set and clears it on dismiss. The tap shows the sheet only when the sheet is given the
 * same MapViewModel that viewModel() resolves in WeatherLegend.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.viewmodel.MapViewModel

// Radar colours of the tile scheme the app requests (scheme 2), weakest first.
private val overcastColor = Color(0xFFB8C4CC)
/**
 * Each value here is referenced once by legendEntries and once by legendDetailEntries, so changing
 * one recolours both the compact legend and the sheet.
 */
private val drizzleColor = Color(0xFF88DDEE)
private val lightRainColor = Color(0xFF0099CC)
private val moderateRainColor = Color(0xFF005588)
private val heavyRainColor = Color(0xFFFFAA00)
private val lightSnowColor = Color(0xFFD8F4FF)
private val moderateSnowColor = Color(0xFF9ECFFF)
private val heavySnowColor = Color(0xFF5E8BEA)
private val smallHailColor = Color(0xFFFF4400)
private val hailPossibleColor = Color(0xFFC10000)
private val hailLikelyColor = Color(0xFFFFAAFF)

/**
 * Top-to-bottom order of the compact legend: eleven rows, one per colour above, each with a short
 * label resource.
 */
private val legendEntries = listOf(
    LegendEntry(overcastColor, R.string.legend_overcast),
    LegendEntry(drizzleColor, R.string.legend_drizzle),
    LegendEntry(lightRainColor, R.string.legend_rain_light),
    LegendEntry(moderateRainColor, R.string.legend_rain_moderate),
    LegendEntry(heavyRainColor, R.string.legend_rain_heavy),
    LegendEntry(lightSnowColor, R.string.legend_snow_light),
    LegendEntry(moderateSnowColor, R.string.legend_snow_moderate),
    LegendEntry(heavySnowColor, R.string.legend_snow_heavy),
    LegendEntry(smallHailColor, R.string.legend_hail_light),
    LegendEntry(hailPossibleColor, R.string.legend_hail_moderate),
    LegendEntry(hailLikelyColor, R.string.legend_hail_heavy),
)

// Rain rates from Marshall–Palmer (Z = 200 R^1.6); snow as melted water from Z = 2000 R^2.
private val legendDetailEntries = listOf(
    LegendDetailEntry(R.string.legend_detail_rain, R.string.legend_detail_overcast, "5–10", "0.07–0.15", overcastColor),
    LegendDetailEntry(R.string.legend_detail_rain, R.string.legend_detail_drizzle, "10–20", "0.15–0.65", drizzleColor),
    LegendDetailEntry(R.string.legend_detail_rain, R.string.legend_detail_light_rain, "20–30", "0.65–2.7", lightRainColor),
    LegendDetailEntry(R.string.legend_detail_rain, R.string.legend_detail_moderate_rain, "30–40", "2.7–12", moderateRainColor),
    LegendDetailEntry(R.string.legend_detail_rain, R.string.legend_detail_showers, "40–50", "12–49", heavyRainColor),
    LegendDetailEntry(R.string.legend_detail_snow, R.string.legend_detail_light_snow, "10–20", "0.07–0.22", lightSnowColor),
    LegendDetailEntry(R.string.legend_detail_snow, R.string.legend_detail_moderate_snow, "20–30", "0.22–0.7", moderateSnowColor),
    LegendDetailEntry(R.string.legend_detail_snow, R.string.legend_detail_heavy_snow, "30+", "> 0.7", heavySnowColor),
    LegendDetailEntry(R.string.legend_detail_hail, R.string.legend_detail_small_hail, "50–55", "49–100", smallHailColor),
    LegendDetailEntry(R.string.legend_detail_hail, R.string.legend_detail_hail_possible, "55–60", "100–205", hailPossibleColor),
    LegendDetailEntry(R.string.legend_detail_hail, R.string.legend_detail_hail_likely, "60+", "> 205", hailLikelyColor),
)

/**
 * Compact radar legend beside the map: one swatch and label per intensity. A tap opens the
 * detail sheet through the screen's [MapViewModel].
 */
@Composable
fun WeatherLegend(mapIsDark: Boolean, modifier: Modifier = Modifier) {
    // Resolved from the nearest ViewModelStoreOwner and used only to open the detail sheet on tap.
    val vm: MapViewModel = viewModel()
    // Swatches need a stronger outline on a dark map, where the dark rain colours vanish.
    val swatchOutline = if (mapIsDark) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.outlineVariant
    // Background and clickable come before padding, so both the translucent card and the tap area
    // include the padded margin.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
            .clickable { vm.openLegendDetail() }
            .padding(horizontal = 6.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        legendEntries.forEach { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Compact swatches are 10 dp; the size is an Int that LegendSwatch converts to dp.
                LegendSwatch(color = entry.color, outline = swatchOutline, size = 10)
                Spacer(Modifier.width(4.dp))
                Text(
                    text = stringResource(entry.labelRes),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = OverlayTypography.timelineLegendLabelFontSize,
                    lineHeight = OverlayTypography.timelineLegendLabelLineHeight
                )
            }
        }
    }
}

/**
 * Bottom sheet listing every radar intensity by category with its reflectivity (dBZ) and
 * precipitation rate (mm/h); shown while [MapViewModel.showLegendDetail] is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegendDetailSheet(vm: MapViewModel) {
    // With the flag off, the sheet leaves the composition entirely; closeLegendDetail on dismiss
    // makes the next composition return here.
    if (!vm.showLegendDetail) return
    // skipPartiallyExpanded opens the sheet at full height instead of a half-height peek.
    ModalBottomSheet(
        onDismissRequest = { vm.closeLegendDetail() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // Scrollable so the title, the header row, and eleven rows with their category headings
        // still fit on short or landscape screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(stringResource(R.string.legend_detail_title), style = MaterialTheme.typography.titleLarge)
            // ── Column headings ──
            LegendDetailRow(
                swatch = { Spacer(Modifier.width(16.dp)) },
                label = stringResource(R.string.legend_detail_label),
                dbz = stringResource(R.string.legend_detail_dbz),
                mmPerHour = stringResource(R.string.legend_detail_mmh),
                bold = true
            )
            // ── Rows, with a heading where the category changes ──
            legendDetailEntries.forEachIndexed { index, entry ->
                if (index == 0 || legendDetailEntries[index - 1].category != entry.category) {
                    // Headings rely on one category's rows being adjacent in legendDetailEntries.
                    // With rain at indices 0–4, snow at 5–7 and hail at 8–10, headings print
                    // before rows 0, 5 and 8; interleaved categories would repeat headings.
                    Text(
                        stringResource(entry.category),
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
                // Detail swatches are 16 dp, matching the header's 16 dp spacer, and use
                // outlineVariant whatever the map's darkness.
                LegendDetailRow(
                    swatch = { LegendSwatch(entry.color, MaterialTheme.colorScheme.outlineVariant, size = 16) },
                    label = stringResource(entry.label),
                    dbz = entry.dbz,
                    mmPerHour = entry.mmPerHour
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Lays out one sheet row: a swatch slot, a label taking the leftover width, then fixed 64 dp and
 * 80 dp columns, so the header row and every data row line up.
 */
@Composable
private fun LegendDetailRow(
    swatch: @Composable () -> Unit,
    label: String,
    dbz: String,
    mmPerHour: String,
    bold: Boolean = false
) {
    // Only the header row passes bold = true.
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    Row(verticalAlignment = Alignment.CenterVertically) {
        swatch()
        // weight(1f) gives the label whatever width the fixed columns leave, so a long label wraps
        // instead of pushing the numbers out.
        Text(label, modifier = Modifier.weight(1f).padding(start = 12.dp), fontWeight = weight)
        Text(dbz, modifier = Modifier.width(64.dp), fontWeight = weight)
        Text(mmPerHour, modifier = Modifier.width(80.dp), fontWeight = weight)
    }
}

/**
 * A small rounded square of the given colour with a thin outline; size is in dp, 10 in the compact
 * legend and 16 in the sheet.
 */
@Composable
private fun LegendSwatch(color: Color, outline: Color, size: Int) {
    // Background and border share the 2 dp corner shape, so the outline follows the fill's rounded
    // edge.
    Box(
        Modifier
            .size(size.dp)
            .background(color, RoundedCornerShape(2.dp))
            .border(0.5.dp, outline, RoundedCornerShape(2.dp))
    )
}
