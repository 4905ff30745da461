/*
 * Builds LocationViewModel for ViewModelProvider, wiring a new LocationRepository over a new
 * LocationDataSource on each create call; any other requested class throws
 * IllegalArgumentException.
 */
package org.torlalor.coronatracker.location

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LocationViewModelFactory : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LocationViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return LocationViewModel(
                locationRepository = LocationRepository(
                    dataSource = LocationDataSource()
                )
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
