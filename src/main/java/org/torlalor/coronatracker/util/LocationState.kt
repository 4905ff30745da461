/*
 * Integer codes for the location state: normal, location disabled, or proximity breach.
 */
package org.torlalor.coronatracker.util

class LocationState {

    companion object {
        const val NORMAL = 0
        const val LOCATION_DISABLED = 1
        const val PROXIMITY_BREACH = 2
    }
}
