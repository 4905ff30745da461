/*
 * Sends location, tracking, contact-list and one-time-code requests through the Retrofit service
 * in RetrofitManager and reports each outcome to an optional callback as a Result. Every method
 * follows the same path: it builds or passes the body, enqueues the call, then maps a transport
 * failure, an error body or a clean response to Failure or Success. No state is kept between
 * calls, so they can be made in any order.
 */
package org.torlalor.coronatracker.location

import java.io.IOException

import org.torlalor.coronatracker.data.Result
import org.torlalor.coronatracker.data.model.location.LocationRequest
import org.torlalor.coronatracker.data.model.location.TrackUserRequest
import org.torlalor.coronatracker.data.model.login.OtpCodeRequest
import org.torlalor.coronatracker.data.model.member.AddContactRequest
import org.torlalor.coronatracker.data.model.member.Member
import org.torlalor.coronatracker.network.RetrofitManager
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each call is queued asynchronously, and the callback runs later. Success always carries an empty
 * string. An error body makes a Failure; only addContact passes on the server's message.
 */
class LocationDataSource {
    /**
     * Wraps the coordinates in a LocationRequest; on a transport error the callback receives
     * Failure with the exception message.
     */
    fun sendLocation(latitude: Double, longitude: Double, mCallback: ((Result<String>) -> Unit)?) {
        try {
            val request = LocationRequest(latitude, longitude)
            RetrofitManager.service.sendLocation(request).enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>?, t: Throwable?) {
                    // If the throwable or its message is null, toString on the nullable value
                    // gives the text "null", so the Failure reads "null".
                    mCallback?.invoke(Result.Failure(t?.message.toString()))
                }

                override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                    // Retrofit sets errorBody only for non-2xx responses; a null response also
                    // makes this check false and lands on Success.
                    if (response?.errorBody() != null)
                    mCallback?.invoke(Result.Failure("Error"))
                    else
                    mCallback?.invoke(Result.Success(""))
                }
            })

        } catch (e: Throwable) {
            Result.Error(IOException("Error logging in", e))
        }
    }
    /**
     * Posts the whole list of tracking requests in a single call, so one Result covers all
     * entries.
     */
    fun trackUser(trackUserRequest: ArrayList<TrackUserRequest>, mCallback: ((Result<String>) -> Unit)?) {
        try {
            RetrofitManager.service.trackUser(trackUserRequest).enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>?, t: Throwable?) {
                    mCallback?.invoke(Result.Failure(t?.message.toString()))
                }

                override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                    if (response?.errorBody() != null)
                    mCallback?.invoke(Result.Failure("Error"))
                    else
                    mCallback?.invoke(Result.Success(""))
                }
            })

        } catch (e: Throwable) {
            Result.Error(IOException("Error logging in", e))
        }
    }
    fun addContact(addContactRequest: AddContactRequest, mCallback: ((Result<String>) -> Unit)?) {
        try {
            // Copies the members into a new ArrayList; a null array yields an empty list, which is
            // still sent.
            val list = ArrayList<Member>()
            addContactRequest.array?.forEach {
                list.add(it)
            }
            RetrofitManager.service.addContactList(list).enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>?, t: Throwable?) {
                    mCallback?.invoke(Result.Failure(t?.message.toString()))
                }

                override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                    if (response?.errorBody() != null){
                        try {
                            // An empty or non-JSON body makes the JSONObject constructor throw,
                            // and a missing "message" key makes get throw; both reach the catch
                            // and give the generic "Error". For a body of {"message":"Bad phone"}
                            // the callback gets Failure("Bad phone").
                            val jObjError = JSONObject(response?.errorBody()?.string() ?: "")
                            mCallback?.invoke(Result.Failure(jObjError.get("message").toString()))
                        } catch (e: Exception) {
                            mCallback?.invoke(Result.Failure("Error"))
                        }
                    }
                    else{
                        mCallback?.invoke(Result.Success(""))
                    }

                }
            })

        } catch (e: Throwable) {
            Result.Error(IOException("Error logging in", e))
        }
    }
    /**
     * Sends the code wrapped in an OtpCodeRequest; results map the same way as in sendLocation,
     * with a generic "Error" for any error body.
     */
    fun sendOtpCode(code: String, mCallback: ((Result<String>) -> Unit)?) {
        try {
            val request = OtpCodeRequest(code)
            RetrofitManager.service.sendOTP(request).enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>?, t: Throwable?) {
                    mCallback?.invoke(Result.Failure(t?.message.toString()))
                }

                override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                    if (response?.errorBody() != null)
                    mCallback?.invoke(Result.Failure("Error"))
                    else
                    mCallback?.invoke(Result.Success(""))
                }
            })

        } catch (e: Throwable) {
            Result.Error(IOException("Error logging in", e))
        }
    }
}
