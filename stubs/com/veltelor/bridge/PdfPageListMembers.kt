/*
 * Stand-in for the LinearLayoutManager fields that the PDF viewer library's own RecyclerView build
 * exposes (see stubs/unnamed/vp3.kt), written over the served androidx RecyclerView, where they are
 * not public: the pending scroll position, its offset and the saved anchor.
 */
package com.veltelor.bridge

import androidx.recyclerview.widget.LinearLayoutManager

private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

internal var LinearLayoutManager.mPendingScrollPosition: Int
  get() = field(LinearLayoutManager::class.java, "mPendingScrollPosition").getInt(this)
  set(value) = field(LinearLayoutManager::class.java, "mPendingScrollPosition").setInt(this, value)

internal var LinearLayoutManager.mPendingScrollPositionOffset: Int
  get() = field(LinearLayoutManager::class.java, "mPendingScrollPositionOffset").getInt(this)
  set(value) = field(LinearLayoutManager::class.java, "mPendingScrollPositionOffset").setInt(this, value)

/** The saved state waiting to be restored, if any. */
internal class PendingSavedState(private val state: Any) {
  var mAnchorPosition: Int
    get() = field(state.javaClass, "mAnchorPosition").getInt(state)
    set(value) = field(state.javaClass, "mAnchorPosition").setInt(state, value)
}

internal val LinearLayoutManager.mPendingSavedState: PendingSavedState?
  get() = field(LinearLayoutManager::class.java, "mPendingSavedState").get(this)?.let(::PendingSavedState)
