/*
 * Request body pairing a phone number with a code; either value may be null.
 */
package org.torlalor.coronatracker.data.model.login

data class LoginRequest (
    val Phone : String?,
    val Code: String?
)
