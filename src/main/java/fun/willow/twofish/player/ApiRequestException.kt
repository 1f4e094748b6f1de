/*
 * Exception that carries an HTTP status and an optional error code along with its message.
 */
package `fun`.willow.twofish.player

class ApiRequestException(
    val status: Int,
    val code: String?,
    message: String
) : IllegalStateException(message)
