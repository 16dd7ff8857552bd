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
