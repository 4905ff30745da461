/*
 * Coordinate pair; @Keep stops R8 from removing or renaming it.
 */
package org.torlalor.coronatracker.data.model.location

import androidx.annotation.Keep

@Keep
data class LocationRequest(
    val Lat: Double,
    val Lng: Double
)
