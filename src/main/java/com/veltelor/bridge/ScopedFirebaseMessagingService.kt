/*
 * Splits incoming intents by action: the two message-receive actions go through account routing,
 * and any other action keeps the parent's behaviour.
 */
package com.veltelor.bridge

import android.content.Intent
import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * Hands incoming push intents to [NotificationRecipient] for the account named in the
 * intent; Expo's own handling runs from the callback passed along.
 */
class ScopedFirebaseMessagingService : ExpoFirebaseMessagingService() {
  override fun handleIntent(intent: Intent) {
    when (intent.action) {
      "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT",
      "com.google.android.c2dm.intent.RECEIVE" -> {
        val account = intent.getStringExtra("accountId")
        // The account may be null when the extra is absent; whether Expo's handling runs depends
        // on deliver invoking this callback.
        NotificationRecipient.deliver(this, account) {
          super.handleIntent(intent)
        }
      }
      else -> super.handleIntent(intent)
    }
  }
}
