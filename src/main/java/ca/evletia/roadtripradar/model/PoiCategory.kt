package ca.evletia.roadtripradar.model

/**
 * A POI category: [labelRes] is its label string resource, [query] its search
 * query and [iconName] the name of its icon.
 */
data class PoiCategory(val labelRes: Int, val query: String, val iconName: String)
