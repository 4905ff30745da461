/*
 * Sealed request outcome: Success carries non-null data, Error an exception, Failure a message;
 * the when in toString covers all three without an else.
 */
package org.torlalor.coronatracker.data

/**
 * A generic class that holds the result of a request
 */
sealed class Result<out T> {
    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
    data class Failure(val message: String) : Result<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
            is Failure -> "Error[exception=$message]"
        }
    }
}
