/*
 * Holds login UI state as LiveData: whether the form is valid and how a login attempt ended. login
 * maps the repository's Result to a LoginResult that carries the access token or a string
 * resource.
 */
package org.torlalor.coronatracker.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.torlalor.coronatracker.R
import org.torlalor.coronatracker.data.Result

class LoginViewModel(private val loginRepository: LoginRepository) : ViewModel() {

    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginForm

    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    fun login(username: String, password: String?) {
        loginRepository.login(username, password) {
            if (it is Result.Success) {
                _loginResult.value =
                    LoginResult(success = LoggedInUserView(AccessToken = it.data.AccessToken))
            } else {
                // Every non-success Result maps to the same login_failed resource, whatever its
                // message.
                _loginResult.value = LoginResult(error = R.string.login_failed)
            }
        }


    }

    fun loginDataChanged(code: String?) {
        // A null or empty code sets usernameError; any other value, even whitespace, marks the
        // form valid.
        if (code == null || code.isEmpty()) {
            _loginForm.value = LoginFormState(usernameError = R.string.invalid_username)
        } else {
            _loginForm.value = LoginFormState(isDataValid = true)
        }

    }


}
