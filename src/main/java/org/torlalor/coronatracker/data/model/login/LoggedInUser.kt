/*
 * Holds the access token string for a user who has logged in.
 */
package org.torlalor.coronatracker.data.model.login

data class LoggedInUser (
    val AccessToken : String
)
