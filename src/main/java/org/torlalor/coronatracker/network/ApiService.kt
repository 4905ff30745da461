/*
 * Declares the server's endpoints as a Retrofit interface, whose one implementation
 * RetrofitManager builds; its client adds device headers and the stored bearer token to every
 * request. Every call is a POST whose body the Gson converter turns into JSON. Each method returns
 * an unstarted Call that the caller must enqueue or execute, and only login expects a body back.
 */
package org.torlalor.coronatracker.network

import org.torlalor.coronatracker.data.model.location.LocationRequest
import org.torlalor.coronatracker.data.model.location.TrackUserRequest
import org.torlalor.coronatracker.data.model.login.LoggedInUser
import org.torlalor.coronatracker.data.model.login.LoginRequest
import org.torlalor.coronatracker.data.model.login.OtpCodeRequest
import org.torlalor.coronatracker.data.model.member.Member
import org.torlalor.coronatracker.util.API_ADD_LIST_URL
import org.torlalor.coronatracker.util.API_LOGIN_URL
import org.torlalor.coronatracker.util.API_SEND_LOCATION_URL
import org.torlalor.coronatracker.util.API_SEND_OTP_URL
import org.torlalor.coronatracker.util.API_TRACK_LOCATION_URL
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The tracking server's calls.
 */
interface ApiService {
    @POST(API_LOGIN_URL)
    fun login(@Body request: LoginRequest): Call<LoggedInUser>

    @POST(API_SEND_OTP_URL)
    fun sendOTP(@Body request: OtpCodeRequest): Call<Void>

    @POST(API_SEND_LOCATION_URL)
    fun sendLocation(@Body request: LocationRequest): Call<Void>

    @POST(API_TRACK_LOCATION_URL)
    fun trackUser(@Body request: ArrayList<TrackUserRequest>): Call<Void>

    @POST(API_ADD_LIST_URL)
    fun addContactList(@Body request: ArrayList<Member>): Call<Void>
}
