package ca.evletia.roadtripradar.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.viewmodel.MapViewModel

private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/**
 * Asks for location at the start and always shows [content]: with `granted = false` the map still
 * works, without the driver's position. Until location is allowed a card explains why it is
 * wanted; after a refusal it points to the system settings, where only the user can allow it now.
 * With GPS turned off in the app's settings nothing is asked.
 */
@Composable
fun LocationPermissionGate(viewModel: MapViewModel, content: @Composable (granted: Boolean) -> Unit) {
    val context = LocalContext.current
    val isGranted = {
        LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
    var granted by remember { mutableStateOf(isGranted()) }
    // Saved so that a rotation neither asks again nor forgets the refusal.
    var denied by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        // Coarse alone is enough for the puck and the rings, so either grant counts.
        granted = result.values.any { it }
        denied = !granted
    }
    LaunchedEffect(viewModel.useGps) {
        if (viewModel.useGps && !granted && !denied) launcher.launch(LOCATION_PERMISSIONS)
    }
    // The user may have allowed location in the system settings meanwhile.
    LifecycleResumeEffect(Unit) {
        granted = isGranted()
        onPauseOrDispose { }
    }

    Box(Modifier.fillMaxSize()) {
        content(granted)
        if (!granted && viewModel.useGps) {
            Card(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(16.dp),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        stringResource(if (denied) R.string.permission_location_denied_title else R.string.permission_location_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(if (denied) R.string.permission_location_denied_body else R.string.permission_location_body),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(
                        onClick = {
                            if (!denied) launcher.launch(LOCATION_PERMISSIONS)
                            else context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            )
                        },
                        modifier = Modifier.align(Alignment.End),
                    ) { Text(stringResource(R.string.permission_grant)) }
                }
            }
        }
    }
}
