/*
 * Exposes the device's ANDROID_ID setting, a snapshot of how the system navigation bar is
 * presented, and an event raised when the "navigation_mode" secure setting changes. A single
 * ContentObserver is registered when JS starts listening and unregistered on stop or destroy. The
 * resolver field records whether registration succeeded and which resolver to unregister from. The
 * snapshot runs on the main thread and reports raw values without choosing a mode. It includes the
 * setting, the framework's config_navBarInteractionMode integer, a tablet flag, and values from
 * the activity's window insets.
 */
package com.veltelor.bridge

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DeviceIdentityModule : Module() {
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  // Notifies JS when the system navigation mode setting changes.
  private val navigationObserver =
    object : ContentObserver(Handler(Looper.getMainLooper())) {
      override fun onChange(selfChange: Boolean) {
        // The event carries no payload, so the current values are only available through
        // getAndroidNavigationInfo.
        sendEvent("onAndroidNavigationChanged", emptyMap<String, Any?>())
      }
    }
  /**
   * Non-null only after registration succeeded; null means no observer is registered.
   */
  private var navigationResolver: ContentResolver? = null

  /**
   * Can be called repeatedly: after the first call the field is null, so later calls do nothing.
   * Unregister failures are ignored.
   */
  private fun stopObservingNavigation() {
    navigationResolver?.let {
      runCatching { it.unregisterContentObserver(navigationObserver) }
    }
    navigationResolver = null
  }

  override fun definition() = ModuleDefinition {
    Name("DeviceIdentityModule")

    Events("onAndroidNavigationChanged")
    OnStartObserving("onAndroidNavigationChanged") {
      // Clears any earlier registration so a repeated start never leaves the observer registered
      // twice.
      stopObservingNavigation()
      // Without a React context nothing is registered. If registration throws, the field stays
      // null.
      appContext.reactContext?.contentResolver?.let {
        runCatching {
          it.registerContentObserver(
            Settings.Secure.getUriFor("navigation_mode"),
            false,
            navigationObserver
          )
          navigationResolver = it
        }
      }
    }
    OnStopObserving("onAndroidNavigationChanged") { stopObservingNavigation() }
    OnDestroy { stopObservingNavigation() }

    AsyncFunction("getDeviceUniqueId") {
      Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
      )
    }

    // Runs on the main thread since it reads the activity's window and insets.
    AsyncFunction("getAndroidNavigationInfo") {
      val activity = appContext.currentActivity
      // Prefer the Activity; fall back to the application context.
      val resourceContext = activity ?: context
      val rawMode =
        runCatching {
          // -1 means the setting is absent or could not be read.
          Settings.Secure.getInt(resourceContext.contentResolver, "navigation_mode", -1)
        }
          .getOrDefault(-1)
      val resources = resourceContext.resources
      // getIdentifier returns 0 when no such resource exists, which is reported as -1.
      val resourceId =
        resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
      val resourceMode = if (resourceId != 0) {
        runCatching { resources.getInteger(resourceId) }.getOrDefault(-1)
      } else {
        -1
      }

      // Guarding against zero avoids dividing by zero below. For example, at density 2.625 a 126
      // px bottom inset becomes 48 dp.
      val density =
        resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
      var tablet =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // The shorter side of the largest window is converted to dp. For example, 1080x2400 px
          // at density 2.625 gives about 411 dp, so this yields false.
          activity?.windowManager?.maximumWindowMetrics?.bounds?.let { bounds ->
            minOf(bounds.width(), bounds.height()) / density >= 600f
          } ?: false
        } else {
          false
        }
      // Either test is enough, so older platforms or a missing activity still fall back to the
      // configuration.
      tablet = tablet || resources.configuration.smallestScreenWidthDp >= 600
      val rootView = activity?.window?.decorView
      // Null when there is no activity or its decor view has no insets yet, which yields
      // hasWindowInsets false and tappableNavigationBar null.
      val insets = rootView?.let { ViewCompat.getRootWindowInsets(it) }
      val navigationInsets = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())
      // Tappable-element insets are only read on Android 10 and later.
      val tappableInsets =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          insets?.getInsets(WindowInsetsCompat.Type.tappableElement())
        } else {
          null
        }
      // A navigation bar side that is also tappable indicates a button bar.
      val tappableNavigationBar =
        if (
          navigationInsets == null ||
          tappableInsets == null ||
          (navigationInsets.bottom <= 0 &&
            navigationInsets.left <= 0 &&
            navigationInsets.right <= 0)
        ) {
          // Null marks the result as unknown, not false.
          null
        } else {
          // For example, a bottom navigation inset of 48 with a tappable bottom inset of 0 gives
          // false, while both being positive gives true.
          navigationInsets.bottom > 0 && tappableInsets.bottom > 0 ||
            (navigationInsets.left > 0 && tappableInsets.left > 0) ||
            (navigationInsets.right > 0 && tappableInsets.right > 0)
        }
      val hasWindowInsets = navigationInsets != null

      mapOf(
        "rawValue" to rawMode,
        "resourceValue" to resourceMode,
        "bottomInsetDp" to (navigationInsets?.bottom ?: 0).toDouble() / density,
        "hasWindowInsets" to hasWindowInsets,
        "tappableNavigationBar" to tappableNavigationBar,
        "tablet" to tablet
      )
    }.runOnQueue(Queues.MAIN)
  }
}
