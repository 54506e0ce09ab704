/*
 * Defines the closed set of failures raised around submission, covering missing configuration, bad
 * input and server replies.
 */
package dev.draverex.kit

sealed class DraveRexError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    data object NotConfigured : DraveRexError("DraveRex.configure(apiKey) was not called.")
    data class Validation(val msg: String) : DraveRexError(msg)
    /**
     * A null body shows as "unknown", for example status 500 with no body.
     */
    data class Server(val statusCode: Int, val responseBody: String?) :
        DraveRexError("DraveRex server error $statusCode: ${responseBody ?: "unknown"}")
    data object InvalidResponse : DraveRexError("DraveRex received an invalid response from the server.")
}
