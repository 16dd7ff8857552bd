/*
 * Splash screens: LegacySplashController (below API 31) paints the window with the splash colour,
 * ModernSplashController (API 31+) keeps the platform splash screen; both hold the first frame
 * while the keep-on-screen condition is true. ReleaseWindowHelper releases the window once React
 * Native reports that content appeared.
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewTreeObserver
import com.facebook.react.bridge.ReactMarker

open class LegacySplashController(protected val activity: Activity) {
  @Volatile private var keepOnScreen: () -> Boolean = { false }

  fun install() {
    show()
    val content = activity.findViewById<View>(android.R.id.content)
    content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        if (keepOnScreen()) return false
        content.viewTreeObserver.removeOnPreDrawListener(this)
        dismiss()
        return true
      }
    })
  }

  fun setKeepOnScreenCondition(condition: () -> Boolean) {
    keepOnScreen = condition
  }

  protected open fun show() = activity.window.setBackgroundDrawable(ColorDrawable(SPLASH_COLOR))

  protected open fun dismiss() = activity.window.setBackgroundDrawable(ColorDrawable(Color.WHITE))

  companion object {
    const val SPLASH_COLOR = 0xFF1E3A5F.toInt()
  }
}

class ModernSplashController(activity: Activity) : LegacySplashController(activity) {
  override fun show() = activity.splashScreen.setOnExitAnimationListener { it.remove() }

  override fun dismiss() = Unit
}

object ReleaseWindowHelper {
  @Volatile var keepOnScreen = true

  val markerListener = ReactMarker.MarkerListener { name, _, _ ->
    if (name == ReactMarker.CONTENT_APPEARED) keepOnScreen = false
  }
}
