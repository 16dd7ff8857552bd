/*
 * Exposes two Expo module functions to JavaScript that pass an account id to
 * NotificationRecipient, throwing if no React context is available.
 */
package com.veltelor.bridge

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NotificationAccountModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("FlowElmsNotificationAccount")

        Function("setPushRecipient") { accountId: String? ->
            NotificationRecipient.set(requireNotNull(appContext.reactContext), accountId)
        }

        // Switching the active account also cancels shown notifications.
        Function("retainPushRecipient") { accountId: String? ->
            NotificationRecipient.retain(requireNotNull(appContext.reactContext), accountId)
        }
    }
}
