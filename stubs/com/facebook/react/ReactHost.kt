/*
 * Stand-in for React Native's host (react-android), which no registry serves: ReactPackage,
 * ReactApplication and a ReactHost that owns the Expo modules' AppContext, hands every bridge
 * module from the packages to its one registry and forwards the activity's lifecycle to it. The
 * JavaScript side is not run; the start runner calls the registry in its place.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.util.concurrent.CopyOnWriteArrayList

interface ReactPackage {
  fun createExpoModules(): List<Module> = emptyList()
}

interface ReactApplication {
  val reactHost: ReactHost
}

/** Receives what the JavaScript side would: new intents and activity results. */
interface ActivityEventListener {
  fun onNewIntent(intent: Intent)
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

class ReactHost(context: Context, packages: List<ReactPackage>) {
  val appContext = AppContext(context.applicationContext ?: context)
  val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

  init {
    packages.flatMap { it.createExpoModules() }.forEach(appContext.registry::register)
  }

  fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
    appContext.registry.dispatch(ModuleDefinitionBuilder.ON_FOREGROUND)
  }

  fun onHostPause() = appContext.registry.dispatch(ModuleDefinitionBuilder.ON_BACKGROUND)

  fun onHostDestroy(activity: Activity) {
    appContext.registry.dispatch(ModuleDefinitionBuilder.ON_ACTIVITY_DESTROYS)
    if (appContext.currentActivity === activity) appContext.currentActivity = null
  }

  fun destroy() = appContext.registry.dispatch(ModuleDefinitionBuilder.ON_DESTROY)

  fun onNewIntent(intent: Intent) = activityEventListeners.forEach { it.onNewIntent(intent) }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}
