/*
 * A container whose redraw requests, on Android 13 (API 33) and later, mark its tracked backdrop
 * recording dirty. Redraws that come from backdrop views inside it are ignored.
 */
package com.veltelor.bridge

import android.content.Context
import android.os.Build
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/** Source view whose invalidations mark its tracked backdrop recording dirty. */
class LiquidGlassSourceView(context: Context, appContext: AppContext) : ExpoView(context) {
    /**
     * Walks up from target toward this view, so any descendant of a backdrop view also counts, and
     * the walk stops at this view.
     */
    private fun isBackdropTarget(target: View): Boolean {
        if (target is LiquidGlassBackdropView) return true
        var ancestor = target.parent
        while (ancestor != null && ancestor !== this) {
            if (ancestor is LiquidGlassBackdropView) return true
            ancestor = ancestor.parent
        }
        return false
    }

    override fun invalidate() {
        super.invalidate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            GlassBackdropRecording.markDirtyIfTracked(this)
        }
    }

    override fun onDescendantInvalidated(child: View, target: View) {
        super.onDescendantInvalidated(child, target)
        // Invalidations coming from a backdrop view itself do not dirty the source recording.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isBackdropTarget(target)) {
            GlassBackdropRecording.markDirtyIfTracked(this)
        }
    }
}
