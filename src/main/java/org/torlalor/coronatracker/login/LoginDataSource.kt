/*
 * Sends a phone-and-code login request to the remote service through RetrofitManager and reports
 * the outcome later through a callback as a Result.
 */
package org.torlalor.coronatracker.login

import java.io.IOException
import org.torlalor.coronatracker.data.Result
import org.torlalor.coronatracker.data.model.login.LoggedInUser
import org.torlalor.coronatracker.data.model.login.LoginRequest
import org.torlalor.coronatracker.network.RetrofitManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Class that handles login and retrieves user information.
 */
class LoginDataSource {

    fun login(phone: String, password: String?, mCallback: ((Result<LoggedInUser>) -> Unit)?) {
        try {
            val loginRequest = LoginRequest(Phone = phone, Code = password)

            // enqueue returns at once, so the result arrives only through onFailure or onResponse,
            // after this method has returned.
            RetrofitManager.service.login(loginRequest).enqueue(object : Callback<LoggedInUser> {
                override fun onFailure(call: Call<LoggedInUser>?, t: Throwable?) {
                    // A network or conversion failure becomes Failure with the throwable's
                    // message, or the text "null" when there is none.
                    mCallback?.invoke(Result.Failure(t?.message.toString()))
                }

                override fun onResponse(call: Call<LoggedInUser>?, response: Response<LoggedInUser>?) {
                    val obj = response?.body()

                    // A response with no decoded body, such as a non-2xx status, becomes Failure
                    // carrying the error body's toString() text.
                    if (obj != null)
                        mCallback?.invoke(Result.Success(obj))
                    else
                        mCallback?.invoke(Result.Failure(response?.errorBody().toString()))
                }
            })


        } catch (e: Throwable) {
            Result.Error(IOException("Error logging in", e))
        }
    }
}
