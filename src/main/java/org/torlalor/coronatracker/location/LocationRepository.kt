/*
 * Passes location, tracking, contact and one-time-code requests straight to the given
 * LocationDataSource and relays each Result to the caller's callback unchanged. The repository
 * adds no logic of its own, and sendOtp maps to sendOtpCode.
 */
package org.torlalor.coronatracker.location

import org.torlalor.coronatracker.data.Result
import org.torlalor.coronatracker.data.model.location.GPSPoint
import org.torlalor.coronatracker.data.model.location.TrackUserRequest
import org.torlalor.coronatracker.data.model.member.AddContactRequest

/**
 * Forwards location, tracking, contact and OTP requests to the [LocationDataSource].
 */

class LocationRepository(val dataSource: LocationDataSource) {
    /**
     * Readable from outside but settable only inside this class.
     */
    var gpsPoint :GPSPoint? = null
        private set

    fun sendLocation(latitude: Double, longitude: Double, mCallback: ((Result<String>) -> Unit)?) {
        dataSource.sendLocation(latitude,longitude){
            mCallback?.invoke(it)
        }
    }
    fun trackUser(trackUserRequest: ArrayList<TrackUserRequest>, mCallback: ((Result<String>) -> Unit)?) {
        dataSource.trackUser(trackUserRequest){
            mCallback?.invoke(it)
        }
    }
    fun addContact(addContactRequest: AddContactRequest, mCallback: ((Result<String>) -> Unit)?) {
        dataSource.addContact(addContactRequest){
            mCallback?.invoke(it)
        }
    }
    /**
     * Unlike the other methods, this one takes a non-null callback, so it is invoked directly.
     */
    fun sendOtp(code: String, mCallback: ((Result<String>) -> Unit)) {
        dataSource.sendOtpCode(code){
            mCallback(it)
        }
    }
}
