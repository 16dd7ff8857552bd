/*
 * Records a view's drawing into one node that several consumers reuse. Consumers call attach and
 * detach; when the count returns to zero, the recording is dropped. recordIfDirty records again
 * only when the recording is marked dirty, when the view's size or scroll has changed, or when no
 * display list exists, and it bumps revision after each successful capture. The companion's
 * isRecording flag is shared by every instance: it blocks nested captures and makes
 * markDirtyIfTracked ignore invalidations raised during any capture.
 */
package com.veltelor.bridge

import android.view.View

import java.util.WeakHashMap

import unnamed.RenderNodeApi

/** Shared RenderNode cache keyed weakly by the source view. */
class GlassBackdropRecording private constructor() {
    val node = RenderNodeApi.create()
    private var dirty = true
    private var consumers = 0
    /**
     * Int.MIN_VALUE means no scroll has been recorded, so the next recordIfDirty always records
     * again.
     */
    private var recordedScrollX = Int.MIN_VALUE
    private var recordedScrollY = Int.MIN_VALUE

    var isCapturing = false
        private set

    var revision = 0
        private set

    fun attach() {
        consumers += 1
    }

    fun detach() {
        // The count is clamped so an unmatched detach cannot drive it negative.
        consumers = (consumers - 1).coerceAtLeast(0)
        if (consumers == 0) {
            node.discardDisplayList()
            dirty = true
            recordedScrollX = Int.MIN_VALUE
            recordedScrollY = Int.MIN_VALUE
        }
    }

    fun markDirty() {
        if (!dirty) dirty = true
    }

    fun recordIfDirty(view: View): Boolean {
        // Refuse a nested capture while another recording is in progress.
        if (isRecording) return false

        // A zero-sized view cannot be captured, so the node is cleared and reset so that a later
        // call records afresh.
        if (view.width <= 0 || view.height <= 0) {
            node.discardDisplayList()
            dirty = true
            recordedScrollX = Int.MIN_VALUE
            recordedScrollY = Int.MIN_VALUE
            return false
        }
        val sizeChanged = node.width != view.width || node.height != view.height
        val scrollChanged = recordedScrollX != view.scrollX || recordedScrollY != view.scrollY
        if (!dirty && !sizeChanged && !scrollChanged && node.hasDisplayList()) return true
        RenderNodeApi.setSize(node, view.width, view.height)

        val canvas = node.beginRecording()
        isRecording = true
        isCapturing = true
        var scrollX = 0
        var scrollY = 0
        val failed = try {
            scrollX = view.scrollX
            scrollY = view.scrollY
            if (scrollX != 0 || scrollY != 0) {
                // Shifts the canvas by the scroll offset so the recording shows the visible
                // region; with scrollY 300, content row 300 lands at the top.
                canvas.translate(-scrollX.toFloat(), -scrollY.toFloat())
            }
            view.draw(canvas)
            false
        } catch (e: RuntimeException) {
            true
        } finally {
            isCapturing = false
            isRecording = false
            node.endRecording()
        }
        if (failed) {
            node.discardDisplayList()
            dirty = true
            recordedScrollX = Int.MIN_VALUE
            recordedScrollY = Int.MIN_VALUE
            return false
        }
        dirty = false
        recordedScrollX = scrollX
        recordedScrollY = scrollY
        revision += 1
        return node.hasDisplayList()
    }

    companion object {
        var isRecording = false
            private set
        private val byView = WeakHashMap<View, GlassBackdropRecording>()

        fun forView(view: View) = byView.getOrPut(view) { GlassBackdropRecording() }
        fun markDirtyIfTracked(view: View) {
            if (!isRecording) byView[view]?.markDirty()
        }
    }
}
