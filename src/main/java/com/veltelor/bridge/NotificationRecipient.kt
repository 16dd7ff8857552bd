/*
 * Tracks, in private shared preferences, the active account and the account allowed to receive
 * pushes. retain switches the active account, drops the recipient and cancels every shown
 * notification; set stores a recipient only when it equals the active account, while null clears
 * it; deliver runs its action only for the stored recipient. The methods are synchronized, and ids
 * are trimmed with blank ones treated as null.
 */
package com.veltelor.bridge

import android.app.NotificationManager
import android.content.Context

internal object NotificationRecipient {
    private const val PREFERENCES = "flowelms_notification_recipient"
    private const val ACCOUNT = "account"
    private const val ACTIVE_ACCOUNT = "active_account"

    @Synchronized
    fun set(context: Context, accountId: String?) {
        val normalized = accountId?.trim()?.takeIf { it.isNotEmpty() }
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val activeAccount = preferences.getString(ACTIVE_ACCOUNT, null)

        // A non-null id must equal the active one: with "a" active, set("b") is ignored, while
        // null always passes.
        if (normalized != null && activeAccount != normalized) return
        if (preferences.getString(ACCOUNT, null) == normalized) return
        val saved = preferences.edit().putString(ACCOUNT, normalized).commit()
        if (!saved) {
            throw IllegalStateException("Could not update device notification ownership.")
        }
    }

    @Synchronized
    fun retain(context: Context, accountId: String?) {
        val normalized = accountId?.trim()?.takeIf { it.isNotEmpty() }
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (preferences.getString(ACTIVE_ACCOUNT, null) == normalized) return
        val saved = preferences.edit()
            .putString(ACTIVE_ACCOUNT, normalized)
            .remove(ACCOUNT)
            .commit()
        // Notifications are cancelled even when the commit failed.
        context.getSystemService(NotificationManager::class.java)?.cancelAll()
        if (!saved) {
            throw IllegalStateException("Could not update device notification ownership.")
        }
    }

    @Synchronized
    fun deliver(context: Context, accountId: String?, action: () -> Unit) {
        val normalized = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val expected = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(ACCOUNT, null)
        if (expected == normalized) action()
    }
}
