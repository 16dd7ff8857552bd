/*
 * Stand-in for React Native's ReactActivity (react-android): shows a root view, reports the
 * CONTENT_APPEARED marker once it is laid out, and forwards lifecycle, intents, results and back
 * presses to the application's ReactHost. Back is not handled by JavaScript here, so it always
 * falls to invokeDefaultOnBackPressed.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn

open class ReactActivity : Activity() {
  val reactHost: ReactHost get() = (application as ReactApplication).reactHost
  lateinit var rootView: FrameLayout
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (isEdgeToEdgeFeatureFlagOn && Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
    rootView = FrameLayout(this)
    setContentView(rootView)
    reactHost.appContext.currentActivity = this
    rootView.post { ReactMarker.logMarker(ReactMarker.CONTENT_APPEARED) }
  }

  override fun onResume() {
    super.onResume()
    reactHost.onHostResume(this)
  }

  override fun onPause() {
    reactHost.onHostPause()
    super.onPause()
  }

  override fun onDestroy() {
    reactHost.onHostDestroy(this)
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    reactHost.onNewIntent(intent)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    reactHost.onActivityResult(this, requestCode, resultCode, data)
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() = invokeDefaultOnBackPressed()

  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
