package ca.evletia.roadtripradar.themes

import androidx.test.core.app.ApplicationProvider
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.data.CustomThemeRepository
import ca.evletia.roadtripradar.data.InvalidStyleJsonException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What an imported style must be: JSON, with sources, with layers, version 8. */
@RunWith(RobolectricTestRunner::class)
class ThemeRulesTest {
    private val repo = CustomThemeRepository(ApplicationProvider.getApplicationContext())
    private val layers = """"layers": [{"id": "background", "type": "background"}]"""

    private fun refusal(json: String) =
        try { repo.validate(json); null } catch (e: InvalidStyleJsonException) { e.messageRes to e.formatArg }

    @Test
    fun validationNamesWhatIsWrong() {
        assertEquals(R.string.theme_import_error_not_json to null, refusal("[1, 2]"))
        assertEquals(R.string.theme_import_error_missing_sources to null, refusal("""{"version": 8, $layers}"""))
        assertEquals(R.string.theme_import_error_missing_layers to null, refusal("""{"version": 8, "sources": {}, "layers": []}"""))
        assertEquals(R.string.theme_import_error_unsupported_version to "7", refusal("""{"version": 7, "sources": {}, $layers}"""))
        assertEquals(null, refusal("""{"version": 8, "sources": {}, $layers}"""))
    }
}
