/*
 * Holds the arguments for CreateFromBuiltInDialog and shows that dialog when invoked as a
 * composable, passing all five values through unchanged.
 */
package ca.evletia.roadtripradar.ui

import androidx.compose.runtime.Composable

import ca.evletia.roadtripradar.model.MapStyle
import ca.evletia.roadtripradar.viewmodel.MapViewModel

class ColorEditorSheetDialogLambda(
                    private val style: MapStyle,
                    private val model: MapViewModel,
                    private val onSelected: (String) -> Unit,
                    private val onDismiss: () -> Unit,
                    private val name: String,
                ) {
                    @Composable
                    operator fun invoke() {
                        // The arguments go by position, so their order must match
                        // CreateFromBuiltInDialog's parameters.
                        CreateFromBuiltInDialog(style, model, onSelected, onDismiss, name)
                    }
                }
