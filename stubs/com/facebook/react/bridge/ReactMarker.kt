/*
 * Stand-in for React Native's ReactMarker (react-android): named performance markers handed to
 * the listeners added by the app.
 */
package com.facebook.react.bridge

import java.util.concurrent.CopyOnWriteArrayList

object ReactMarker {
  const val CONTENT_APPEARED = "CONTENT_APPEARED"

  fun interface MarkerListener {
    fun logMarker(name: String, tag: String?, instanceKey: Int)
  }

  private val listeners = CopyOnWriteArrayList<MarkerListener>()

  @JvmStatic fun addListener(listener: MarkerListener) {
    if (listener !in listeners) listeners += listener
  }

  @JvmStatic fun removeListener(listener: MarkerListener) {
    listeners -= listener
  }

  @JvmStatic fun logMarker(name: String, tag: String? = null, instanceKey: Int = 0) =
    listeners.forEach { it.logMarker(name, tag, instanceKey) }
}
