/*
 * Forwards location, contact and one-time-code requests to a LocationRepository and turns each
 * Result it reports into a callback value. Location sends also store a LocationResult in private
 * LiveData: the repository data on success, a failure string resource otherwise.
 */
package org.torlalor.coronatracker.location

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.torlalor.coronatracker.R
import org.torlalor.coronatracker.data.Result
import org.torlalor.coronatracker.data.model.location.LocationResult
import org.torlalor.coronatracker.data.model.member.AddContactRequest

class LocationViewModel(private val locationRepository: LocationRepository) : ViewModel() {
    private val _locationResult = MutableLiveData<LocationResult>()
    /**
     * The callback gets true only for Result.Success; any other Result records R.string.failure
     * and passes false.
     */
    fun sendLocation(latitude: Double, longitude: Double, mCallback: ((Boolean) -> Unit)?) {
        locationRepository.sendLocation(latitude, longitude) { it ->
            if (it is Result.Success) {
                _locationResult.value =
                    LocationResult(success = it.data)
                mCallback?.invoke(true)
            } else {
                _locationResult.value = LocationResult(error = R.string.failure)
                mCallback?.invoke(false)
            }
        }


    }

    fun addContact(contactRequest: AddContactRequest, mCallback: ((String) -> Unit)?) {
        locationRepository.addContact(contactRequest) {
            if (it is Result.Success) {
                mCallback?.invoke(it.data)
            }
            // Success passes the returned string and Failure passes its message; any other Result
            // variant invokes no callback.
            if (it is Result.Failure) {
                mCallback?.invoke(it.message)

            }
        }
    }

    fun sendOtp(code: String, mCallback: ((String) -> Unit)?) {
        locationRepository.sendOtp(code) {
            if (it is Result.Success) {
                mCallback?.invoke(it.data)
            } else {
                // Any non-success Result is reported as the fixed string "Error", which drops its
                // details.
                mCallback?.invoke("Error")
            }
        }

    }
}
