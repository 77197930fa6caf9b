package com.galtatec.bridgepay.business.data

/** Result wrapper: a success value or a failure with a message and optional code. */
sealed class Res<out T> {
    data class Ok<out T>(val data: T) : Res<T>()
    /**
     * Err carries no data; code stays null unless the failure supplies one.
     */
    data class Err(val message: String, val code: String? = null) : Res<Nothing>()
}
