/*
 * Response holder whose fields are nullable and default to null.
 */
package org.torlalor.coronatracker.data.model.location

import androidx.annotation.Keep

@Keep
data class LocationResult(
    val success: String? = null,
    val error: Int? = null
)
