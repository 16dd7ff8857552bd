/*
 * React Native start-up: ReactNativeBootstrap.load marks the runtime loaded with the feature flags
 * in force, ReactHostInitializer creates the host with the package list, LoggerUtils logs
 * start-up errors.
 */
package unnamed

import android.content.Context
import android.util.Log
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop

object ReactNativeBootstrap {
  @Volatile var bridgeless: Boolean? = null
    private set

  fun load() {
    bridgeless = ReactNativeFeatureFlagsCxxInterop.provider?.enableBridgelessArchitecture() ?: true
  }
}

object LoggerUtils {
  fun logError(error: Throwable) {
    Log.e("ReactNative", error.message ?: error.javaClass.name, error)
  }
}

@Suppress("FunctionName")
fun ReactHostInitializer(context: Context, packageList: () -> List<ReactPackage>): ReactHost =
  ReactHost(context, packageList())
