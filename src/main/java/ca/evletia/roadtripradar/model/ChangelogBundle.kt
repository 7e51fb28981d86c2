/*
 * Serializable list of changelog releases; input without a releases field decodes to an empty list
 * via the default.
 */
package ca.evletia.roadtripradar.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangelogBundle(val releases: List<ChangelogRelease> = emptyList())
