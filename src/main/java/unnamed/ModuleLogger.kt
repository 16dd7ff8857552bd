/*
 * Log lines of the bridge modules: messages that explain why a call gave no result, written to
 * android.util.Log under one tag. ContextRequirements fails a call that needs the React context
 * when there is none.
 */
package unnamed

import android.util.Log
import expo.modules.kotlin.exception.Exceptions

object ModuleLogger {
  const val TAG = "VelteLorBridge"

  fun log(message: String) {
    Log.i(TAG, message)
  }

  fun warn(message: String) {
    Log.w(TAG, message)
  }

  fun w(message: String) = warn(message)

  fun fail(message: String) {
    Log.e(TAG, message)
  }
}

object ContextRequirements {
  fun require(): Nothing = throw Exceptions.ReactContextLost()
}
