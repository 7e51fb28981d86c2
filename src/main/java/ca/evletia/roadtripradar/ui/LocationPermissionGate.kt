package ca.evletia.roadtripradar.ui

import android.Manifest.permission.*
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.*
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat.checkSelfPermission
import androidx.lifecycle.compose.LifecycleResumeEffect
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.viewmodel.MapViewModel

/** Asks for location unless GPS is off and shows [content] either way; a card says why, or after a refusal leads to the settings. */
@Composable
fun LocationPermissionGate(viewModel: MapViewModel, content: @Composable (granted: Boolean) -> Unit) {
    val context = LocalContext.current
    val permissions = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    val isGranted = { permissions.any { checkSelfPermission(context, it) == PERMISSION_GRANTED } }
    var granted by remember { mutableStateOf(isGranted()) }
    // Saved, so a rotation neither asks again nor forgets the refusal.
    var denied by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(RequestMultiplePermissions()) { result ->
        // Coarse alone serves the puck and the rings, so either grant counts.
        granted = result.values.any { it }
        denied = !granted
    }
    LaunchedEffect(viewModel.useGps) { if (viewModel.useGps && !granted && !denied) launcher.launch(permissions) }
    // Location may have been allowed in the settings meanwhile.
    LifecycleResumeEffect(Unit) { granted = isGranted(); onPauseOrDispose { } }
    Box(Modifier.fillMaxSize()) {
        content(granted)
        if (granted || !viewModel.useGps) return@Box
        Card(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp)) {
            Column(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp)) {
                val (title, body) = if (denied) R.string.permission_location_denied_title to R.string.permission_location_denied_body
                else R.string.permission_location_title to R.string.permission_location_body
                Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(body), style = MaterialTheme.typography.bodyMedium)
                Button({
                    if (!denied) launcher.launch(permissions)
                    else context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + context.packageName)))
                }, Modifier.align(Alignment.End)) { Text(stringResource(R.string.permission_grant)) }
            }
        }
    }
}
