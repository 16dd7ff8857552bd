/*
 * Stand-in for expo-notifications' Firebase messaging service (and Firebase's own), which no
 * registry serves: each intent the service is started with goes to handleIntent, and a received
 * message (title and body extras) is shown as a notification in the package's channel.
 */
package expo.modules.notifications.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import expo.modules.notifications.NotificationsPackage

open class ExpoFirebaseMessagingService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    intent?.let(::handleIntent)
    stopSelf(startId)
    return START_NOT_STICKY
  }

  open fun handleIntent(intent: Intent) {
    if (intent.action != "com.google.android.c2dm.intent.RECEIVE" &&
      intent.action != "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT") return
    val notification = Notification.Builder(this, NotificationsPackage.CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle(intent.getStringExtra("title"))
      .setContentText(intent.getStringExtra("body"))
      .build()
    val id = intent.getStringExtra("google.message_id")?.hashCode() ?: System.nanoTime().toInt()
    getSystemService(NotificationManager::class.java).notify(id, notification)
  }
}
