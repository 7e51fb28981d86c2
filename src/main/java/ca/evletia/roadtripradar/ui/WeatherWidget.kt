package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.OpenMeteoSnapshot
import ca.evletia.roadtripradar.model.TemperatureUnit
import ca.evletia.roadtripradar.model.WindSpeedUnit
import kotlin.math.roundToInt

/** A speed in km/h (Open-Meteo's unit) expressed in this unit. */
internal fun WindSpeedUnit.fromKmh(kmh: Double): Double = when (this) {
    WindSpeedUnit.KMH -> kmh
    WindSpeedUnit.MPH -> kmh * 0.621371
    WindSpeedUnit.KNOTS -> kmh * 0.539957
}

/** A temperature in °C (Open-Meteo's unit) expressed in this unit. */
internal fun TemperatureUnit.fromCelsius(celsius: Double): Double = when (this) {
    TemperatureUnit.CELSIUS -> celsius
    TemperatureUnit.FAHRENHEIT -> celsius * 9 / 5 + 32
    TemperatureUnit.KELVIN -> celsius + 273.15
}

/**
 * Wind and temperature card: the current temperature, and the wind speed under an arrow showing
 * where the wind blows to, turned with the map so it matches what the driver sees. Draws nothing
 * until a reading exists.
 */
@Composable
fun WeatherWidget(
    snapshot: OpenMeteoSnapshot?,
    tempUnit: TemperatureUnit,
    windUnit: WindSpeedUnit,
    size: Float,
    cameraBearing: Double
) {
    if (snapshot == null) return
    val tempLabel = stringResource(
        when (tempUnit) {
            TemperatureUnit.CELSIUS -> R.string.unit_celsius
            TemperatureUnit.FAHRENHEIT -> R.string.unit_fahrenheit
            TemperatureUnit.KELVIN -> R.string.unit_kelvin
        }
    )
    val windLabel = stringResource(
        when (windUnit) {
            WindSpeedUnit.KMH -> R.string.unit_kmh
            WindSpeedUnit.MPH -> R.string.unit_mph
            WindSpeedUnit.KNOTS -> R.string.unit_knots
        }
    )
    // The reading gives where the wind comes from; the arrow points downwind, relative to the
    // camera's bearing.
    val arrowRotation = (snapshot.windDirectionDeg + 180 - cameraBearing).toFloat()

    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Degree units sit against the number; kelvin takes a space.
        val tempGap = if (tempUnit == TemperatureUnit.KELVIN) " " else ""
        Text(
            text = "${tempUnit.fromCelsius(snapshot.temperatureC).roundToInt()}$tempGap$tempLabel",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = (size * 0.35f).sp,
            fontWeight = FontWeight.Bold
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Navigation,
                contentDescription = stringResource(R.string.cd_wind_direction),
                modifier = Modifier
                    .size((size * 0.4f).dp)
                    .rotate(arrowRotation),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = "${windUnit.fromKmh(snapshot.windSpeedKmh).roundToInt()} $windLabel",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = (size * 0.25f).sp
            )
        }
    }
}
