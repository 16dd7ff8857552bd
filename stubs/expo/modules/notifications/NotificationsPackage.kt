/*
 * Stand-in for expo-notifications, which no registry serves: its package creates the channel that
 * received messages are shown in when the application starts.
 */
package expo.modules.notifications

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

class NotificationsPackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(object : ApplicationLifecycleListener {
      override fun onCreate(application: Application) {
        if (Build.VERSION.SDK_INT >= 26) {
          application.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT),
          )
        }
      }
    })

  companion object {
    const val CHANNEL_ID = "expo_notifications_default"
  }
}
