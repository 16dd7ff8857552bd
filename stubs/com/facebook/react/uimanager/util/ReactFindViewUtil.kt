/*
 * Stand-in for React Native's lookup of a view by its nativeID (react-android): the host records
 * each view's nativeID prop here, and findView(root, nativeId) finds the first such view under root.
 */
package com.facebook.react.uimanager.util

import android.view.View
import android.view.ViewGroup
import java.util.WeakHashMap

object ReactFindViewUtil {
  private val nativeIds = WeakHashMap<View, String>()

  fun setNativeId(view: View, nativeId: String?) {
    if (nativeId == null) nativeIds.remove(view) else nativeIds[view] = nativeId
  }

  fun findView(root: View, nativeId: String): View? {
    if (nativeIds[root] == nativeId) return root
    if (root !is ViewGroup) return null
    for (index in 0 until root.childCount) findView(root.getChildAt(index), nativeId)?.let { return it }
    return null
  }
}
