package ca.evletia.roadtripradar.viewmodel

import ca.evletia.roadtripradar.R

/**
 * Sets the import error to a fixed localized generic message.
 */
internal fun MapViewModel.showGenericCustomThemeImportError() {
    customThemeImportError = appContext.getString(R.string.theme_import_error_generic)
}
