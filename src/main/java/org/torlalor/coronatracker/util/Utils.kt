package org.torlalor.coronatracker.util

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import java.security.SecureRandom

private const val SECRET_CODE_DIGITS = 6

/**
 * A new random code of [SECRET_CODE_DIGITS] digits; leading zeros are kept.
 */
fun getRandomNumberString(): String {
    val random = SecureRandom()
    return (1..SECRET_CODE_DIGITS).joinToString("") { random.nextInt(10).toString() }
}

/**
 * True while a location provider is on.
 */
fun isLocationEnabled(context: Context): Boolean {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return LocationManagerCompat.isLocationEnabled(locationManager)
}
