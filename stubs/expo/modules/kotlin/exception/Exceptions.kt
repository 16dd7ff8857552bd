/*
 * Stand-in for the Expo modules runtime (expo-modules-core): errors that carry a code which the
 * JavaScript side receives when a call is rejected.
 */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable? = null) :
  RuntimeException(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost.")
}

/** Rejects a call whose operation is not allowed; JavaScript receives ERR_INVALID_OPERATION. */
fun invalidOperation(message: String): Nothing = throw CodedException("ERR_INVALID_OPERATION", message)

/** Rejects a call whose file work failed; JavaScript receives ERR_IO. */
fun ioFailure(message: String): Nothing = throw CodedException("ERR_IO", message)
