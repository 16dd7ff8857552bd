/*
 * Covers the current activity's window with a bitmap snapshot and then uncovers it with a circle
 * that grows from a seed point, so whatever changes underneath appears to spread from that point.
 * A caller calls capture with a token; the window is copied with PixelCopy, or the view tree is
 * drawn when the copy fails or stalls, and the snapshot is added as a RevealOverlay to the decor
 * view's overlay before the promise resolves true. A later start with the same token animates the
 * overlay's progress from 0 to 1, and waitForFinish promises resolve once the capture is released.
 * All module state is read and written on the main thread. Every end path goes through cancel(),
 * which clears timers, listeners, the animator and the overlay, and resolves anything still
 * waiting.
 */
package com.veltelor.bridge

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.PathInterpolator
import kotlin.math.hypot
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

/**
 * Circular reveal for theme changes: the current window is captured into a
 * bitmap, laid over the decor view, and then uncovered by a growing circle
 * starting at a seed point.
 */
class ThemeRevealModule : Module() {

  /**
   * The view whose overlay holds the snapshot, so cancel() can still remove it when no request is
   * left.
   */
  private var overlayRoot: ViewGroup? = null
  private var overlay: RevealOverlay? = null
  private var animator: ValueAnimator? = null
  private var request: Capture? = null
  /**
   * Non-null while a PixelCopy request is outstanding, so a capture call made during the copy
   * counts as superseding it.
   */
  private var activeCopy: Capture? = null
  /**
   * Timeouts and PixelCopy callbacks use this handler, so they run on the same thread as the queue
   * functions that touch this state.
   */
  private val main = Handler(Looper.getMainLooper())

  override fun definition() = ModuleDefinition {
    Name("VelteLorThemeReveal")

    // Screen position of the touched point inside a view, or the view's center
    // when no usable touch point is given.
    AsyncFunction("measureOrigin") { viewTag: Int, pageX: Double?, pageY: Double? ->
      val origin = resolveScreenOrigin(
        viewTag,
        pageX?.takeIf { it.isFinite() },
        pageY?.takeIf { it.isFinite() },
      ) ?: return@AsyncFunction null
      // Values are screen pixels; capture converts them to decor-view coordinates.
      mapOf("x" to origin.first, "y" to origin.second)
    }.runOnQueue(Queues.MAIN)

    // Takes a snapshot of the window and covers the window with it. Resolves
    // true once the overlay is shown and false whenever no capture is made.
    AsyncFunction("capture") { token: Int, x: Double?, y: Double?, viewTag: Int?, pageX: Double?, pageY: Double?, promise: Promise ->
      val hadOverlay = overlay != null
      val copying = activeCopy != null
      // An existing overlay or copy is torn down, and no new capture starts. A second call during
      // a pending reveal therefore only ends the first one. A request with neither an overlay nor
      // a copy is cleared and replaced.
      cancel()
      if (hadOverlay || copying) {
        trace("capture superseded")
        promise.resolve(false)
        return@AsyncFunction
      }
      val window = appContext.currentActivity?.window
      val root = window?.decorView as? ViewGroup
      // API 26 is needed for PixelCopy on a Window and for clipOutPath in the overlay. The pixel
      // cap bounds the ARGB_8888 bitmap at 20 MB: 1440×3200 = 4,608,000 passes, while 2160×3840 =
      // 8,294,400 is refused.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || window == null || root == null ||
        !root.isAttachedToWindow || root.width <= 0 || root.height <= 0 ||
        // Widen before multiplying so large screens cannot overflow Int.
        root.width.toLong() * root.height > MAX_SNAPSHOT_PIXELS ||
        // Secure windows cannot be copied.
        (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0 ||
        !ValueAnimator.areAnimatorsEnabled()
      ) {
        trace("capture unavailable")
        promise.resolve(false)
        return@AsyncFunction
      }
      val finiteX = x?.takeIf { it.isFinite() }
      val finiteY = y?.takeIf { it.isFinite() }
      val finitePageX = pageX?.takeIf { it.isFinite() }
      val finitePageY = pageY?.takeIf { it.isFinite() }
      // A measured view origin wins over the given x/y; both fall back to a
      // fixed point near the bottom right.
      val origin = viewTag?.let { runCatching { resolveScreenOrigin(it, finitePageX, finitePageY) }.getOrNull() }
      val rootLoc = screenOrigin(root)
      val seedX = origin?.first ?: finiteX
      // Screen coordinates become decor-local and are clamped to the view. Example: seed x 1200 on
      // a root at screen x 0 with width 1080 gives 1080; with no seed it gives 0.8 × 1080 = 864.
      val left = seedX?.let { (it.toFloat() - rootLoc[0]).coerceIn(0f, root.width.toFloat()) }
        ?: root.width * 0.8f
      val seedY = origin?.second ?: finiteY
      val top = seedY?.let { (it.toFloat() - rootLoc[1]).coerceIn(0f, root.height.toFloat()) }
        ?: root.height * 0.9f
      val capture = Capture(token, root, left, top, promise)
      // The request is set before the layout listener is added, because the listener acts only
      // while request == this.
      request = capture
      root.addOnLayoutChangeListener(capture.layoutListener)
      // The timeout is armed before the copy starts, so a copy that never answers falls back to
      // drawing the view tree after 220 ms.
      main.postDelayed(capture.captureTimeout, CAPTURE_TIMEOUT_MS)
      val bitmap = allocateSnapshot(root)
      if (bitmap == null) {
        trace("snapshot allocation failed")
        // cancel() resolves this capture's promise false through Capture.resolve.
        cancel()
      } else {
        // true permits exactly one retry when the first copy finds no frame.
        copyWindow(window, capture, bitmap, true)
      }
    }.runOnQueue(Queues.MAIN)

    // Starts uncovering the overlay of the given capture. The animation begins
    // two animation frames later so the overlay is on screen first.
    AsyncFunction("start") { token: Int, durationMs: Int ->
      val capture = request?.takeIf { it.token == token } ?: return@AsyncFunction
      val view = overlay ?: return@AsyncFunction
      // Every other case, including a second start for the same token, tears the overlay down at
      // once without an animation.
      if (!capture.started && animator == null && durationMs > 0 &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ValueAnimator.areAnimatorsEnabled()
      ) {
        capture.started = true
        // durationMs is already positive here, so only the upper bound applies; for example, 5000
        // becomes 2000.
        val clampedMs = durationMs.coerceIn(1, MAX_REVEAL_DURATION_MS)
        // Each frame callback checks again that the same capture and overlay are current. If not,
        // it cancels only when the capture is still current, so a newer capture is not torn down.
        capture.root.postOnAnimation {
          if (request == capture && overlay === view && animator == null && capture.root.isAttachedToWindow) {
            capture.root.postOnAnimation {
              if (request == capture && overlay === view && animator == null && capture.root.isAttachedToWindow) {
                trace("reveal started")
                isRevealAnimating = true
                // The overlay watchdog now covers the whole animation.
                main.removeCallbacks(capture.overlayTimeout)
                // The overlay watchdog is rearmed to cover the whole animation plus a grace
                // period; for example, 2000 + 450 = 2450 ms.
                main.postDelayed(capture.overlayTimeout, clampedMs + ANIMATION_GRACE_MS)
                animator = ValueAnimator.ofFloat(0f, 1f).apply {
                  duration = clampedMs.toLong()
                  // A cubic curve with both end control points at y = 1, so the circle grows fast
                  // at first and then eases out.
                  interpolator = PathInterpolator(0.22f, 1f, 0.36f, 1f)
                  // Setting progress invalidates the overlay, which redraws with the new radius.
                  addUpdateListener { view.progress = it.animatedValue as Float }
                  addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                      trace("reveal finished")
                      // Let the last frame reach the screen before removing the overlay.
                      if (capture.root.isAttachedToWindow) {
                        capture.root.postOnAnimation {
                          // cancel() takes down the overlay and resolves the waiting promises.
                          if (request == capture) cancel()
                        }
                      } else if (request == capture) cancel()
                    }
                  })
                  start()
                }
              } else if (request == capture) cancel()
            }
          } else if (request == capture) cancel()
        }
      } else {
        cancel()
      }
    }.runOnQueue(Queues.MAIN)

    // Resolves with null once the given capture is released.
    AsyncFunction("waitForFinish") { token: Int, promise: Promise ->
      val capture = request?.takeIf { it.token == token }
      // No matching request means the capture was already released or superseded, so the promise
      // resolves at once.
      if (capture == null) {
        promise.resolve(null)
      } else {
        capture.completions.add(promise)
      }
    }.runOnQueue(Queues.MAIN)

    // Only the current token can cancel, so a late call from an older reveal has no effect.
    AsyncFunction("cancel") { token: Int ->
      if (request?.token == token) cancel()
    }.runOnQueue(Queues.MAIN)

    // Posted so teardown runs on the main looper with the rest of the state.
    OnActivityEntersBackground { main.post { cancel() } }

    OnDestroy { main.post { cancel() } }
  }

  /**
   * The PixelCopy result arrives on the main handler and goes to onCopyWindowResult with the same
   * bitmap.
   */
  private fun copyWindow(window: Window, capture: Capture, bitmap: Bitmap, retryEmptyFrame: Boolean) {
    val root = capture.root
    try {
      activeCopy = capture
      PixelCopy.request(window, Rect(0, 0, root.width, root.height), bitmap, { result ->
        onCopyWindowResult(this, capture, root, bitmap, retryEmptyFrame, window, result)
      }, main)
    } catch (e: RuntimeException) {
      // A synchronous throw from PixelCopy.request falls straight back to drawing the view tree
      // into the same bitmap.
      if (activeCopy == capture) activeCopy = null
      drawSnapshot(capture, bitmap)
    }
  }

  // Fallback that draws the view tree into the snapshot; a bitmap left over from
  // a failed copy is reused.
  private fun drawSnapshot(capture: Capture, copyTarget: Bitmap? = null) {
    // The capture timeout can land here while a copy is still pending; clearing activeCopy makes
    // the late copy result recycle its own bitmap, because the overlay will already exist.
    if (activeCopy == capture) activeCopy = null
    val root = capture.root
    if (!root.isAttachedToWindow) {
      copyTarget?.recycle()
      cancel()
      return
    }
    // The timeout path passes no bitmap, so a new one is allocated.
    val bitmap = copyTarget ?: allocateSnapshot(root)
    if (bitmap == null) {
      cancel()
      return
    }
    runCatching {
      // A reused copy target may hold partial pixels.
      if (copyTarget != null) bitmap.eraseColor(Color.TRANSPARENT)
      // Drawing or allocation failures recycle the bitmap and cancel, which resolves the capture
      // false.
      root.draw(Canvas(bitmap))
    }.onSuccess {
      trace("view snapshot ready")
      showSnapshot(capture, bitmap)
    }.onFailure {
      bitmap.recycle()
      trace("view snapshot unavailable")
      cancel()
    }
  }

  /**
   * runCatching also catches OutOfMemoryError, so a large allocation that fails yields null.
   */
  private fun allocateSnapshot(root: View): Bitmap? = runCatching {
    Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).apply {
      density = root.resources.displayMetrics.densityDpi
    }
  }.getOrNull()

  // A view is a React root when it or a superclass implements RootView.
  private fun isReactRoot(view: View): Boolean =
    generateSequence<Class<*>>(view.javaClass) { it.superclass }
      .any { type -> type.interfaces.any { it.name == REACT_ROOT_VIEW } }

  // Touch point in screen px when it lies inside the view, otherwise the view's center.
  private fun resolveScreenOrigin(viewTag: Int, pageX: Double?, pageY: Double?): Pair<Double, Double>? {
    // Null when the tag finds no view or the view is detached or empty; measureOrigin then
    // resolves null.
    val view = appContext.findView<View>(viewTag) ?: return null
    if (!view.isAttachedToWindow || view.width <= 0 || view.height <= 0) return null
    val viewLoc = screenOrigin(view)
    if (pageX != null && pageY != null) {
      // pageX/pageY are relative to the React root view, in dp.
      var rootView: View = view
      // Walks up the parents until a class implements the root interface; a parent that is not a
      // View stops the walk at the topmost view.
      while (!isReactRoot(rootView)) {
        rootView = rootView.parent as? View ?: break
      }
      val rootLoc = screenOrigin(rootView)
      val density = view.resources.displayMetrics.density
      // Example: pageX 100 dp at density 2.75 on a root at screen x 0 gives 275 px.
      val left = pageX * density + rootLoc[0]
      val top = pageY * density + rootLoc[1]
      // The bounds are inclusive, so a touch exactly on the view's edge still counts.
      if (left >= viewLoc[0] && left <= viewLoc[0] + view.width &&
        top >= viewLoc[1] && top <= viewLoc[1] + view.height
      ) {
        return Pair(left, top)
      }
    }
    // Example: a 200×80 view at screen (100, 500) gives (200, 540).
    return Pair(viewLoc[0] + view.width / 2.0, viewLoc[1] + view.height / 2.0)
  }

  private fun screenOrigin(view: View): IntArray {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    return location
  }

  // Puts the snapshot over the decor view and resolves the capture promise.
  private fun showSnapshot(capture: Capture, bitmap: Bitmap) {
    // Stops the fallback timer, so the snapshot is not drawn a second time.
    main.removeCallbacks(capture.captureTimeout)
    bitmap.prepareToDraw()
    val root = capture.root
    overlayRoot = root
    val created = RevealOverlay(root.context, bitmap, capture.x, capture.y) { trace(it) }
    // Views added to a ViewOverlay are not laid out by their parent. This layout also triggers
    // onSizeChanged, which sets the maximum radius.
    created.layout(0, 0, root.width, root.height)
    root.overlay.add(created)
    overlay = created
    // If start never arrives, this watchdog removes the overlay after 850 ms.
    main.postDelayed(capture.overlayTimeout, OVERLAY_TIMEOUT_MS)
    capture.resolve(true)
  }

  private fun trace(event: String) {
    // Logs only when the tag is enabled at DEBUG.
    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, event)
  }

  // Releases the current capture, its timers, the animation and the overlay,
  // and resolves everything still waiting on it.
  private fun cancel() {
    // Calling this with nothing pending only resets fields.
    isRevealAnimating = false
    activeCopy = null
    val cancelled = request
    // The request is cleared first, so any callback that runs later sees no current capture and
    // does nothing.
    request = null
    if (cancelled != null) {
      trace("capture released")
      cancelled.root.removeOnLayoutChangeListener(cancelled.layoutListener)
      main.removeCallbacks(cancelled.captureTimeout)
      main.removeCallbacks(cancelled.overlayTimeout)
      // This has no effect when the promise already resolved true in showSnapshot.
      cancelled.resolve(false)
    }
    // Listeners are removed before the animator is cancelled, so the cancel does not run
    // onAnimationEnd and call this method again.
    animator?.removeAllListeners()
    animator?.cancel()
    animator = null
    val attached = overlay
    if (attached != null) (cancelled?.root ?: overlayRoot)?.overlay?.remove(attached)
    overlay = null
    overlayRoot = null
    // The list is copied and cleared before the promises resolve.
    cancelled?.completions?.toList()?.also { cancelled.completions.clear() }?.forEach { it.resolve(null) }
  }

  /**
   * An inner class, so its listener and runnables can compare against the module's current
   * request.
   */
  inner class Capture(
    val token: Int,
    val root: ViewGroup,
    val x: Float,
    val y: Float,
    private val promise: Promise,
  ) {
    private var resolved = false
    var started = false
    /**
     * The size and orientation at capture time, which are the size and orientation of the
     * snapshot.
     */
    private val width = root.width
    private val height = root.height
    private val orientation = root.resources.configuration.orientation

    // Any size or orientation change makes the snapshot stale.
    val layoutListener = View.OnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
      if (request == this && (right - left != width || bottom - top != height ||
          root.resources.configuration.orientation != orientation)
      ) {
        cancel()
      }
    }
    /**
     * Stored as fields so removeCallbacks can find the same Runnable instances.
     */
    val captureTimeout = Runnable { onCaptureTimeout(this@ThemeRevealModule, this) }
    val overlayTimeout = Runnable { onOverlayTimeout(this@ThemeRevealModule, this) }
    /**
     * Promises from waitForFinish; cancel() resolves them with null.
     */
    val completions = mutableListOf<Promise>()

    fun resolve(value: Boolean) {
      if (resolved) return
      resolved = true
      promise.resolve(value)
    }
  }

  // Draws the snapshot everywhere outside a circle that grows with progress.
  class RevealOverlay(
    context: Context,
    private val snapshot: Bitmap,
    private val x: Float,
    private val y: Float,
    private val trace: (String) -> Unit,
  ) : View(context) {
    /**
     * Reused on every frame; rewind clears it without freeing its memory.
     */
    private val circlePath = Path()
    private var maxRadius = 0f
    private var drawnSnapshot = false
    private var drawnReveal = false

    var progress: Float = 0f
      set(value) {
        field = value
        invalidate()
      }

    init {
      setWillNotDraw(false)
      isClickable = false
      isFocusable = false
      // The overlay and its children are hidden from accessibility services.
      importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    // Distance from the seed to the farthest corner, plus one pixel.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
      // Example: w 1080, h 2400, seed (864, 2160) gives hypot(864, 2160) ≈ 2326.4, plus 1 =
      // 2327.4.
      maxRadius = hypot(maxOf(x, w - x).toDouble(), maxOf(y, h - y).toDouble()).toFloat() + 1f
    }

    override fun onDraw(canvas: Canvas) {
      // Draws nothing once the bitmap is recycled.
      if (snapshot.isRecycled) return
      if (!drawnSnapshot) {
        drawnSnapshot = true
        trace("snapshot drawn")
      }
      // At 0 the whole snapshot shows; at 1 nothing is drawn, so the new UI shows through.
      if (progress <= 0f) {
        canvas.drawBitmap(snapshot, 0f, 0f, null)
      } else if (progress >= 1f) {
        return
      } else {
        if (!drawnReveal) {
          drawnReveal = true
          trace("animated frame drawn")
        }
        circlePath.rewind()
        circlePath.addCircle(x, y, maxRadius * progress, Path.Direction.CW)
        canvas.save()
        // Clips the circle out, so the snapshot is drawn only outside it.
        canvas.clipOutPath(circlePath)
        canvas.drawBitmap(snapshot, 0f, 0f, null)
        canvas.restore()
      }
    }
  }

  companion object {
    private const val CAPTURE_TIMEOUT_MS = 220L
    private const val OVERLAY_TIMEOUT_MS = 850L
    private const val ANIMATION_GRACE_MS = 450L
    private const val MAX_REVEAL_DURATION_MS = 2_000
    /**
     * Five million pixels, or 20 MB at 4 bytes per pixel.
     */
    private const val MAX_SNAPSHOT_PIXELS = 5_000_000L
    private const val REACT_ROOT_VIEW = "com.facebook.react.uimanager.RootView"
    private const val LOG_TAG = "FlowELMSTheme"

    // True while the reveal animation runs; read from other threads.
    @Volatile internal var isRevealAnimating = false

    /**
     * Runs only when the capture is still current; drawSnapshot then allocates a fresh bitmap.
     */
    private fun onCaptureTimeout(module: ThemeRevealModule, capture: Capture) {
      if (module.request == capture) module.drawSnapshot(capture)
    }

    private fun onOverlayTimeout(module: ThemeRevealModule, capture: Capture) {
      if (module.request == capture) module.cancel()
    }

    private fun onCopyWindowResult(
      module: ThemeRevealModule,
      capture: Capture,
      root: ViewGroup,
      bitmap: Bitmap,
      retryEmptyFrame: Boolean,
      window: Window,
      result: Int,
    ) {
      if (module.activeCopy == capture) module.activeCopy = null
      // A result for a capture that is stale, already shown or detached only frees its bitmap.
      if (module.request != capture || module.overlay != null || !root.isAttachedToWindow) {
        bitmap.recycle(); return
      }
      // An empty source frame gets one more copy on the next animation frame;
      // any other failure falls back to drawing the view tree.
      if (result == PixelCopy.SUCCESS) module.showSnapshot(capture, bitmap)
      else if (result == PixelCopy.ERROR_SOURCE_NO_DATA && retryEmptyFrame)
        // The retry reuses the bitmap and passes false, so there are at most two copy attempts.
        root.postOnAnimation {
          if (module.request == capture && module.overlay == null && root.isAttachedToWindow)
            module.copyWindow(window, capture, bitmap, false)
          else bitmap.recycle()
        }
      else module.drawSnapshot(capture, bitmap)
    }
  }
}
