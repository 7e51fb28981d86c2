package ca.evletia.roadtripradar.data

/**
 * Thrown when an imported file is not a usable MapLibre style. [messageRes] is the
 * `theme_import_error_*` string that explains why, and [formatArg] fills its placeholder if it has one.
 */
class InvalidStyleJsonException(val messageRes: Int, val formatArg: String? = null) : Exception()
