package org.torlalor.coronatracker.login

/**
 * Class exposing authenticated user details to the UI.
 */
data class LoggedInUserView(
    val AccessToken: String
)
