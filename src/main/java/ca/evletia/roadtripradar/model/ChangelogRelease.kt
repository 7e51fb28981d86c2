package ca.evletia.roadtripradar.model

import kotlinx.serialization.Serializable

/**
 * A single release's changelog.
 *
 * @property versionName Display version.
 * @property versionCode Build number this release corresponds to.
 * @property items Change descriptions, in display order.
 * @property showInApp Whether this release should be shown in the app.
 */
@Serializable
data class ChangelogRelease(
    val versionName: String,
    val versionCode: Int,
    val items: List<String> = emptyList(),
    val showInApp: Boolean = true,
)
