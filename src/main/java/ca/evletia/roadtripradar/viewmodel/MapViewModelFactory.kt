/*
 * Builds the map view model with application context and preferences, custom theme and Open-Meteo
 * repositories, whatever class is requested.
 */
package ca.evletia.roadtripradar.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import ca.evletia.roadtripradar.data.CustomThemeRepository
import ca.evletia.roadtripradar.data.OpenMeteoRepository
import ca.evletia.roadtripradar.data.PreferencesRepository

class MapViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The view model gets the application context while the repositories get the context as
        // passed; the cast to T is not checked here.
        @Suppress("UNCHECKED_CAST")
        return MapViewModel(context.applicationContext, PreferencesRepository(context), CustomThemeRepository(context), openMeteoRepository = OpenMeteoRepository()) as T
    }
}
