/*
 * Turns an invalid-style exception into a localized import error, passing its format argument only
 * when one is present.
 */
package ca.evletia.roadtripradar.viewmodel

import ca.evletia.roadtripradar.data.InvalidStyleJsonException

internal fun MapViewModel.showCustomThemeImportError(e: InvalidStyleJsonException) {
    customThemeImportError = if (e.formatArg != null) {
        appContext.getString(e.messageRes, e.formatArg)
    } else {
        appContext.getString(e.messageRes)
    }
}
