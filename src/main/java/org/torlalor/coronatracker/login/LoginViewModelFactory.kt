/*
 * Creates LoginViewModel for ViewModelProvider, building a new LoginRepository and LoginDataSource
 * on each call, so instances never share the cached logged-in user.
 */
package org.torlalor.coronatracker.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * ViewModel provider factory to instantiate LoginViewModel.
 * Required given LoginViewModel has a non-empty constructor
 */
class LoginViewModelFactory : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return LoginViewModel(
                loginRepository = LoginRepository(
                    dataSource = LoginDataSource()
                )
            ) as T
        }
        // A request for any unrelated ViewModel class fails here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
