package ca.evletia.roadtripradar.ui

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.model.ChangelogRelease
import ca.evletia.roadtripradar.viewmodel.MapViewModel

/**
 * "What's new": the releases since the last version the user saw, shown once after an update
 * while [MapViewModel.whatsNewReleases] is non-empty.
 */
@Composable
fun WhatsNewChangelogSheet(vm: MapViewModel) {
    if (vm.whatsNewReleases.isEmpty()) return
    ChangelogSheet(
        title = stringResource(R.string.changelog_whats_new),
        releases = vm.whatsNewReleases,
        onDismiss = { vm.whatsNewReleases = emptyList() },
    )
}

/** The whole changelog, opened from the Help page. */
@Composable
fun FullChangelogSheet(vm: MapViewModel) {
    if (!vm.showFullChangelog) return
    ChangelogSheet(
        title = stringResource(R.string.changelog_title),
        releases = vm.changelogReleases,
        onDismiss = { vm.showFullChangelog = false },
    )
}

/** A bottom sheet listing each release's version and items, newest first as the file orders them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChangelogSheet(title: String, releases: List<ChangelogRelease>, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            if (releases.isEmpty()) {
                Text(
                    stringResource(R.string.changelog_no_entries),
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            }
            LazyColumn(Modifier.weight(1f, fill = false)) {
                items(releases, key = { it.versionCode }) { release ->
                    Text(
                        release.versionName,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                    )
                    release.items.forEach { item -> Text(item, style = MaterialTheme.typography.bodyMedium) }
                }
            }
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End).padding(vertical = 8.dp)) {
                Text(stringResource(R.string.action_close))
            }
        }
    }
}
