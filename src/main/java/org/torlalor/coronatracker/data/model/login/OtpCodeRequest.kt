/*
 * Request body carrying one code string; sendOtpCode in LocationDataSource builds it.
 */
package org.torlalor.coronatracker.data.model.login

data class OtpCodeRequest (var Code: String)
