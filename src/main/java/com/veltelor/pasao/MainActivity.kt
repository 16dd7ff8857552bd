/*
 * Hosts the React Native UI and adjusts how the activity is launched. SEND intents, at creation
 * and on new intents, are rewritten into VIEW intents before React Native reads them. Activity
 * launches are first offered to ElmsFilePickerModule, and their results are routed back through
 * onActivityResult. The splash screen stays up, and the content view is kept from drawing, while
 * ReleaseWindowHelper.keepOnScreen is true.
 */
package com.veltelor.pasao

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import com.veltelor.bridge.ElmsFilePickerModule
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.ReactMarker
import unnamed.LegacySplashController
import unnamed.ModernSplashController
import unnamed.ReleaseWindowHelper

class MainActivity : ReactActivity() {
  override fun onNewIntent(intent: Intent) {
    // Convert SEND intents and store the new intent before passing it on.
    convertSendToView(intent)
    // Conversion runs first, so getIntent returns the rewritten VIEW intent.
    setIntent(intent)
    super.onNewIntent(intent)
  }

  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, send the task to the back instead of finishing the root activity.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        // moveTaskToBack(false) only succeeds when this activity is the root of its task; when it
        // returns false, the default back handling runs instead.
        if (!moveTaskToBack(false)) {
            super.invokeDefaultOnBackPressed()
        }
    } else {
        super.invokeDefaultOnBackPressed()
    }
  }

  override fun onDestroy() {
    ElmsFilePickerModule.cancelForActivity(this)
    super.onDestroy()
  }

  override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
    // Let the file picker module claim the launch; otherwise fall through to
    // the default behaviour.
    val handled = ElmsFilePickerModule.intercept(
      this@MainActivity,
      intent,
      requestCode,
      object : ElmsFilePickerModule.ResultCallback {
        override fun onResult(resultCode: Int, data: Intent?) {
          // The callback captures requestCode, so the result reaches onActivityResult just as it
          // would after a default launch.
          this@MainActivity.onActivityResult(requestCode, resultCode, data)
        }
      },
    )
    if (handled) return
    super.startActivityForResult(intent, requestCode, options)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    convertSendToView(intent)
    // API 31+ uses the platform splash screen, older versions the compat one.
    val splashController = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ModernSplashController(this)
    } else {
        LegacySplashController(this)
    }
    // The splash controller is installed and configured before super.onCreate runs.
    splashController.install()
    ReactMarker.addListener(ReleaseWindowHelper.markerListener)
    // Hold drawing of the content view while the splash screen stays up.
    val content = findViewById<View>(android.R.id.content)
    content.viewTreeObserver.addOnPreDrawListener { !ReleaseWindowHelper.keepOnScreen }
    splashController.setKeepOnScreenCondition { ReleaseWindowHelper.keepOnScreen }
    // Passing null instead of savedInstanceState makes the activity start without restoring any
    // saved view or fragment state.
    super.onCreate(null)
  }

  companion object {
    /**
     * Rewrites a SEND intent into a VIEW intent whose data is the shared URI,
     * taken from EXTRA_STREAM or else from the first clip item.
     */
    @Suppress("UnsafeCast")
    private fun convertSendToView(intent: Intent?) {
      if (intent?.action != Intent.ACTION_SEND) return
      @Suppress("DEPRECATION")
      val streamUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(
          Intent.EXTRA_STREAM,
          Uri::class.java,
        )
      } else {
        intent.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri
      }
      val uri = streamUri
        ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
      if (uri == null) return

      intent.action = Intent.ACTION_VIEW
      // Example: a SEND carrying an EXTRA_STREAM content URI with type image/png becomes a VIEW
      // with that URI as data and image/png kept. A share with no URI, such as plain text, is
      // returned above unchanged.
      intent.setDataAndType(uri, intent.type)
    }
  }
}
