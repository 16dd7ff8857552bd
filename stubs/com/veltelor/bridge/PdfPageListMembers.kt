/*
 * Stand-in for the members that the PDF viewer library's minified RecyclerView build exposes (see
 * stubs/unnamed/vp3.kt), written over the served androidx RecyclerView: the adapter's page count,
 * the layout manager's pending scroll position, offset and saved anchor, its layout request and
 * its view for a position.
 */
package com.veltelor.bridge

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal fun RecyclerView.Adapter<*>.a(): Int = itemCount

internal fun RecyclerView.LayoutManager.q(position: Int): View? = findViewByPosition(position)

internal fun LinearLayoutManager.l0() = requestLayout()

private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

internal var LinearLayoutManager.x: Int
  get() = field(LinearLayoutManager::class.java, "mPendingScrollPosition").getInt(this)
  set(value) = field(LinearLayoutManager::class.java, "mPendingScrollPosition").setInt(this, value)

internal var LinearLayoutManager.y: Int
  get() = field(LinearLayoutManager::class.java, "mPendingScrollPositionOffset").getInt(this)
  set(value) = field(LinearLayoutManager::class.java, "mPendingScrollPositionOffset").setInt(this, value)

/** The saved state waiting to be restored, if any. */
internal class PendingSavedState(private val state: Any) {
  var k: Int
    get() = field(state.javaClass, "mAnchorPosition").getInt(state)
    set(value) = field(state.javaClass, "mAnchorPosition").setInt(state, value)
}

internal val LinearLayoutManager.z: PendingSavedState?
  get() = field(LinearLayoutManager::class.java, "mPendingSavedState").get(this)?.let(::PendingSavedState)
