package org.torlalor.coronatracker.login

import org.torlalor.coronatracker.data.Result
import org.torlalor.coronatracker.data.model.login.LoggedInUser

/**
 * Class that requests authentication and user information from the remote data source and
 * maintains an in-memory cache of the logged-in user.
 */

class LoginRepository(val dataSource: LoginDataSource) {

    // in-memory cache of the loggedInUser object
    private var user: LoggedInUser? = null

    /**
     * The cache is set before the caller's callback runs; a failed login leaves any earlier cached
     * user in place.
     */
    fun login(username: String, password: String?, mCallback: (Result<LoggedInUser>) -> Unit) {
        // handle login
        dataSource.login(username, password) {
            if (it is Result.Success) {
                setLoggedInUser(it.data)
            }
            mCallback(it)
        }


    }

    private fun setLoggedInUser(loggedInUser: LoggedInUser?) {
        this.user = loggedInUser
    }
}
