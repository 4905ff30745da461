/*
 * Coordinates plus a Long Time value, kept intact by @Keep.
 */
package org.torlalor.coronatracker.data.model.location

import androidx.annotation.Keep

@Keep
data class TrackUserRequest(
    val Lat: Double,
    val Lng: Double,
    val Time: Long
)
