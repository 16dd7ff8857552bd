/*
 * Draws a rounded glass panel that shows a blurred, lens-shaded copy of another view, or a tinted
 * fallback surface when no copy is available. On API 33 and above, with hardware acceleration and
 * power save off, `captureBackdrop` looks up the source view by `sourceNativeId` under `rootView`
 * and wraps it in a `GlassBackdropRecording`. It then re-records that node into `croppedBackdrop`,
 * mapped into this view's coordinates, with a padded margin. `applyRenderEffect` turns the setter
 * state into shader uniforms and a shader-plus-blur effect chain on that node. The setters only
 * clamp input and set `effectDirty`, so `updateOptics` must be called afterwards; a pre-draw
 * listener refreshes the capture before frames, and scroll, layout and focus events mark the
 * recording dirty.
 */
package com.veltelor.bridge

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import com.facebook.react.uimanager.util.ReactFindViewUtil
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import unnamed.ReceiverCompat
import unnamed.RenderEffectCompat
import unnamed.RenderNodeBounds
import unnamed.RenderNodeFactory
import unnamed.ShaderCompat
import unnamed.UniformCompat

/**
 * Glass surface that records a source view (found by native id) into a cropped
 * render node and draws it through the AGSL lens shader, blur and tint. When no
 * recorded backdrop is available it draws a tinted fallback instead.
 */
@SuppressLint("ViewConstructor")
class LiquidGlassBackdropView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  /**
   * `getSystemService` can return null here; `updateBlurPolicy` treats a null manager as "not in
   * power save".
   */
  private val powerManager = context.getSystemService(PowerManager::class.java)
  /**
   * Receives `fallbackGradient` as its shader on each edge-mode draw, so a rebuilt gradient takes
   * effect without further wiring.
   */
  private val fallbackPaint = Paint()
  private val fallbackFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Stroke width stays at the `Paint` default of 0 until `updateFallbackRim` runs, and `onDraw`
   * skips the rim while the width is 0.
   */
  private val fallbackRimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
  }

  // Reused by the pre-draw capture to avoid per-frame allocations.
  private val selfMatrix = Matrix()
  /**
   * `selfMatrix` and `sourceMatrix` receive the global transforms of this view and the source, and
   * `invSelfMatrix` is the inverse of the first. `relMatrix` maps source-local points into
   * glass-local points.
   */
  private val sourceMatrix = Matrix()
  private val invSelfMatrix = Matrix()
  private val relMatrix = Matrix()
  private val selfBounds = RectF()
  private val sourceBounds = RectF()
  /**
   * `relValues` is the current relative transform. `recordedMatrixValues` is the one last drawn
   * into the crop, and an unchanged pair lets a capture be skipped.
   */
  private val relValues = FloatArray(9)
  private val recordedMatrixValues = FloatArray(9)

  /**
   * Filled under the source content when recording the crop, padding margin included; 0 is fully
   * transparent.
   */
  private var backdropColor = 0
  private var tintColorInt = Color.TRANSPARENT
  private var rimColorInt = Color.TRANSPARENT

  /**
   * Dimensions are kept in dp and converted with the current density only inside
   * `applyRenderEffect` and the draw code, so a density change needs only a reapply.
   */
  private var blurRadiusDp = 22f
  private var cornerRadiusDp = 24f
  /**
   * Range -1..1. In the fallback any non-zero value selects the gradient path; the embedded shader
   * switches to edge mode only when the magnitude exceeds 0.5.
   */
  private var edgeDirection = 0f
  private var edgeFeatherDp = 0f
  private var statusBarInsetDp = 0f

  /**
   * Both range 0..1. `bevelTintRetention` is how much tint is kept in the bevel near the edge, per
   * the `veil` mix in the shader source.
   */
  private var tintStrength = 1f
  private var bevelTintRetention = 1f

  // Defaults until the bridge sends optics, touch-light and lens payloads.
  private var optics = GlassOptics()
  private var touchLight = TouchLight()
  private var lensWindow = LensWindow()

  /**
   * When true, `applyRenderEffect` zeroes bend, spectral split, inner shading, caustics,
   * touch-light strength, lens mix and magnify; frost cover is kept.
   */
  private var reducedMotion = false
  /**
   * While true, the layer draws nothing and no capture or blur runs.
   */
  private var overWebView = false

  /**
   * `fallbackDirty` means the gradient and rim paint are rebuilt on the next apply. `effectDirty`
   * means shader uniforms are pending and gates `updateOptics`.
   */
  private var fallbackDirty = true
  private var effectDirty = true
  /**
   * Shader creation is tried once per instance. A failure leaves `runtimeShader` null for good, so
   * the view stays on the tinted fallback.
   */
  private var shaderCreationAttempted = false
  /**
   * Set only when registration returned without throwing, so detach never unregisters a receiver
   * that was never registered.
   */
  private var powerReceiverRegistered = false
  /**
   * Stays false until `updateBlurPolicy` runs on attach. It is reset on detach, so every path
   * needing blur waits for the next attach.
   */
  private var blurAllowed = false
  private var observersRegistered = false

  /**
   * An empty id makes `captureBackdrop` return immediately, so nothing is captured until an id is
   * set.
   */
  private var sourceView: View? = null
  private var sourceNativeId = ""

  /**
   * `consumedRevision` is the recording revision last copied into the crop; -1 forces the next
   * capture to redraw.
   */
  private var recording: GlassBackdropRecording? = null
  private var consumedRevision = -1
  private var hasRecordedMatrix = false
  /**
   * -1 marks "no valid capture". `onDraw` draws the node only when this equals `cropPaddingPx`,
   * which hides a crop recorded with stale padding.
   */
  private var recordedPadPx = -1
  private var recordedBackdropColor = 0
  private var runtimeShader: RuntimeShader? = null
  private var croppedBackdrop: RenderNode? = null
  private var cachedBlurEffect: RenderEffect? = null
  /**
   * -1 is a sentinel that can never be within 0.25 of a real radius, so the next blur is rebuilt.
   */
  private var cachedBlurRadiusPx = -1f
  /**
   * Extra pixels recorded on each side of the crop so the blur has content past the view edges; 0
   * when blur is off.
   */
  private var cropPaddingPx = 0
  private var fallbackGradient: LinearGradient? = null
  /**
   * 0 until the first apply, so the first `applyRenderEffect` always counts as a density change
   * and builds the fallback paints.
   */
  private var lastDensity = 0f

  /**
   * Bumped by global layout, attach and focus gain. `captureBackdrop` compares it with
   * `lastLookupLayoutVersion` to reset its retry budget once per layout.
   */
  private var layoutVersion = 0
  private var lastLookupLayoutVersion = -1
  private var failedLookupAttempts = 0

  /**
   * The observer that received the listeners, kept so detach removes them from that same observer
   * while it is still alive.
   */
  private var observedTreeObserver: ViewTreeObserver? = null

  /**
   * Read fresh from resources on every access, so a changed density is seen without any cached
   * copy.
   */
  private val density: Float
    get() = resources.displayMetrics.density

  /**
   * The child layer does all drawing; the parent's rounded outline clips it.
   */
  private val backdropLayer = object : View(context) {
    override fun onDraw(canvas: Canvas) {
      if (overWebView || width <= 0 || height <= 0) {
        return
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Draw nothing while the source recording is in progress.
        if (recording?.isCapturing == true) {
          return
        }
      }

      // The node path needs API 33+, a hardware canvas for `drawRenderNode`, recorded content, and
      // padding that matches the current layout; otherwise the fallbacks below run.
      val node = croppedBackdrop
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        canvas.isHardwareAccelerated &&
        node != null &&
        node.hasDisplayList() &&
        recordedPadPx == cropPaddingPx
      ) {
        // The node is (width + 2·pad) by (height + 2·pad). Shifting by -pad lines the view area up
        // with the origin, and the outline clips the margin. For example, pad 61 draws the node
        // from -61,-61.
        if (recordedPadPx > 0) {
          canvas.save()
          canvas.translate(-recordedPadPx.toFloat(), -recordedPadPx.toFloat())
          canvas.drawRenderNode(node)
          canvas.restore()
        } else {
          canvas.drawRenderNode(node)
        }
        return
      }

      // Edge mode draws only the gradient. When the gradient is null (no tint alpha), nothing is
      // drawn at all.
      if (edgeDirection != 0f) {
        fallbackPaint.shader = fallbackGradient
        if (fallbackPaint.shader != null) {
          canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fallbackPaint)
        }
        return
      }

      // Without a recorded backdrop, draw a mostly opaque tinted surface and its rim.
      val radiusPx = cornerRadiusDp * density
      var fallbackRadius = if (radiusPx < 0f) 0f else radiusPx
      // Fill alpha is raised to at least 224 so the fallback reads as mostly opaque. For example,
      // tint alpha 64 becomes 224, while 240 stays 240.
      if (Color.alpha(tintColorInt) > 0) {
        fallbackFillPaint.color = Color.argb(
          max(Color.alpha(tintColorInt), 224),
          Color.red(tintColorInt),
          Color.green(tintColorInt),
          Color.blue(tintColorInt),
        )
        canvas.drawRoundRect(
          /* left = */ 0f,
          /* top = */ 0f,
          /* right = */ width.toFloat(),
          /* bottom = */ height.toFloat(),
          /* rx = */ fallbackRadius,
          /* ry = */ fallbackRadius,
          /* paint = */ fallbackFillPaint,
        )
      }
      // Insetting by half the stroke keeps the whole stroke inside the view. For example, at
      // density 2.75 the stroke is 1.375 px and the inset is 0.6875 px.
      if (Color.alpha(rimColorInt) > 0 && fallbackRimPaint.strokeWidth > 0f) {
        val inset = fallbackRimPaint.strokeWidth * 0.5f
        canvas.drawRoundRect(
          inset,
          inset,
          width - inset,
          height - inset,
          fallbackRadius,
          fallbackRadius,
          fallbackRimPaint,
        )
      }
    }
  }

  /**
   * Only marks the recording dirty; the next pre-draw pass does the actual recapture. Conditions
   * mirror the capture path, so unfocused or hidden glass ignores scrolling.
   */
  private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      blurAllowed &&
      !overWebView &&
      isShown &&
      hasWindowFocus()
    ) {
      recording?.markDirty()
    }
  }

  private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
    // Incremented before the guard, so even a skipped layout resets the lookup retry budget for
    // the next capture.
    layoutVersion++
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      blurAllowed &&
      !overWebView &&
      isShown &&
      hasWindowFocus()
    ) {
      recording?.markDirty()
    }
  }

  /**
   * Runs before every frame of the tree. It returns true so the frame is never cancelled, and work
   * happens only inside the guard.
   */
  private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      blurAllowed &&
      !overWebView &&
      isShown &&
      width > 0 &&
      height > 0
    ) {
      // Keep the recorded backdrop while a theme reveal animates or the window
      // lacks focus; otherwise check whether the capture needs refreshing.
      val cachedBackdrop = croppedBackdrop
      // A frozen capture is kept only if it is still valid for the current padding and backdrop
      // color.
      val drawUnchanged = cachedBackdrop != null &&
        cachedBackdrop.hasDisplayList() &&
        recordedPadPx == cropPaddingPx &&
        recordedBackdropColor == backdropColor &&
        (ThemeRevealModule.isRevealAnimating || !hasWindowFocus())
      // `captureBackdrop` returns true only when it re-recorded or discarded the crop, so the
      // layer is invalidated only when its content changed.
      if (!drawUnchanged && captureBackdrop()) {
        backdropLayer.invalidate()
      }
    }
    true
  }

  /**
   * Power-save changes recompute `blurAllowed`, which clears or rebuilds the effect.
   */
  private val powerReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      updateBlurPolicy()
    }
  }

  init {
    // The glass is decoration: it takes no touches and is hidden from accessibility.
    isClickable = false
    isFocusable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

    // Clips the child layer and its render node to the rounded outline produced below.
    clipToOutline = true
    outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(view: View, outline: Outline) {
        // The radius is recomputed on each outline request; `setCornerRadius`, size changes and
        // density changes call `invalidateOutline` to trigger it.
        val radius = cornerRadiusDp * density
        outline.setRoundRect(0, 0, view.width, view.height, if (radius < 0f) 0f else radius)
      }
    }

    backdropLayer.isClickable = false
    backdropLayer.isFocusable = false
    backdropLayer.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    // The layer fills the glass; `onSizeChanged` also lays it out directly to the new size.
    addView(backdropLayer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }

  /** Rebinds the glass to the source view with this native id. */
  fun setSourceNativeId(id: String) {
    // The same id is a no-op. A new id resets lookup state and drops the recording and crop, so
    // the old source is never shown for the new id.
    if (sourceNativeId == id) {
      return
    }

    sourceNativeId = id
    lastLookupLayoutVersion = -1
    failedLookupAttempts = 0
    detachRecording()
    clearCapture()
    backdropLayer.invalidate()
  }

  /** Applies pending effect changes and refreshes the capture while blur is active. */
  fun updateOptics() {
    // Setters only flag `effectDirty`; nothing is applied until this call, and it returns early
    // when no setter changed anything.
    if (!effectDirty) {
      return
    }
    applyRenderEffect()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      blurAllowed &&
      !overWebView &&
      isShown &&
      width > 0 &&
      height > 0
    ) {
      // Capturing now lets new padding or backdrop color take effect without waiting for a
      // pre-draw pass.
      captureBackdrop()
    }
    backdropLayer.invalidate()
  }

  /** Blur radius in dp, clamped to 0..48. */
  fun setBlurRadius(radius: Float) {
    // Non-finite input keeps the current value. For example, 60 becomes 48, and NaN leaves the
    // radius unchanged.
    val boundedRadius = radius.finiteClamped(0f, 48f, blurRadiusDp)
    if (blurRadiusDp == boundedRadius) {
      return
    }

    blurRadiusDp = boundedRadius
    effectDirty = true
  }

  fun setBackdropColor(color: Int) {
    if (backdropColor == color) {
      return
    }

    backdropColor = color
    // The backdrop color is baked into the crop during recording, so the recording is marked dirty
    // to force a re-record.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      recording?.markDirty()
    }
    effectDirty = true
  }

  fun setTintColor(color: Int) {
    if (tintColorInt == color) {
      return
    }

    tintColorInt = color
    fallbackDirty = true
    effectDirty = true
  }

  fun setRimColor(color: Int) {
    if (rimColorInt == color) {
      return
    }

    rimColorInt = color
    fallbackDirty = true
    effectDirty = true
  }

  fun setCornerRadius(radius: Float) {
    // There is no upper bound here; the shader limits the radius to half the smaller side.
    val boundedRadius = radius.finiteAtLeast(0f, cornerRadiusDp)
    if (cornerRadiusDp == boundedRadius) {
      return
    }

    cornerRadiusDp = boundedRadius
    effectDirty = true
    // The outline radius depends on this value.
    invalidateOutline()
  }

  fun setEdgeDirection(nextEdgeDirection: Float) {
    // Non-finite input keeps the current direction; the fallback gradient must be rebuilt for a
    // new direction.
    val boundedDirection = nextEdgeDirection.finiteClamped(-1f, 1f, edgeDirection)
    if (edgeDirection == boundedDirection) {
      return
    }

    edgeDirection = boundedDirection
    fallbackDirty = true
    effectDirty = true
  }

  fun setEdgeFeather(nextEdgeFeather: Float) {
    // Range 0..96 dp. Both the fallback gradient stops and the shader's fade start depend on it.
    val boundedFeather = nextEdgeFeather.finiteClamped(0f, 96f, edgeFeatherDp)
    if (edgeFeatherDp == boundedFeather) {
      return
    }

    edgeFeatherDp = boundedFeather
    fallbackDirty = true
    effectDirty = true
  }

  fun setStatusBarInset(inset: Float) {
    // The status-bar inset affects the gradient's clear band and the shader's shade end.
    val bounded = inset.finiteAtLeast(0f, statusBarInsetDp)
    if (statusBarInsetDp == bounded) return
    statusBarInsetDp = bounded
    fallbackDirty = true
    effectDirty = true
  }

  /** Tint strength, clamped to 0..1. */
  fun setTintStrength(value: Float) {
    val bounded = value.finiteClamped(0f, 1f, tintStrength)
    if (tintStrength == bounded) return
    tintStrength = bounded
    effectDirty = true
  }

  fun setBevelTintRetention(value: Float) {
    val bounded = value.finiteClamped(0f, 1f, bevelTintRetention)
    if (bevelTintRetention == bounded) return
    bevelTintRetention = bounded
    effectDirty = true
  }

  /**
   * Turning this on drops the recording and crop. Turning it off rebuilds nothing immediately: the
   * next `captureBackdrop` looks the source up again because `sourceView` is null.
   */
  fun setOverWebView(nextOverWebView: Boolean) {
    if (overWebView == nextOverWebView) {
      return
    }

    overWebView = nextOverWebView
    effectDirty = true
    if (nextOverWebView) {
      detachRecording()
      clearCapture()
    }
  }

  fun setReducedMotion(nextReducedMotion: Boolean) {
    if (reducedMotion == nextReducedMotion) {
      return
    }

    reducedMotion = nextReducedMotion
    effectDirty = true
  }

  /**
   * Optics payload of 9 to 13 floats, ordered as the OPTIC_* indices; the last
   * four are optional. Payloads of another size or with non-finite values are ignored.
   */
  fun setOptics(values: List<Float>) {
    // Accepts 9 to 13 values, and one non-finite value rejects the whole payload. Optional fields
    // missing from a shorter payload reset to their defaults rather than keep their previous
    // values; for example, 10 values set dispersion and zero shading, caustics and frost.
    if (values.size < 9 || values.size >= 14 || values.any { !it.isFinite() }) return

    val nextOptics = GlassOptics(
      bendStrength = values[0].finiteClamped(0f, 8f, optics.bendStrength),
      spectralSplit = values[1].finiteClamped(0f, 4f, optics.spectralSplit),
      depthRatio = values[2].finiteClamped(0f, 1f, optics.depthRatio),
      maxDepthDp = values[3].finiteAtLeast(0f, optics.maxDepthDp),
      saturation = values[4].finiteClamped(0f, 3f, optics.saturation),
      gain = values[5].finiteClamped(0f, 3f, optics.gain),
      rimShine = values[6].finiteClamped(0f, 2f, optics.rimShine),
      rimWidthDp = values[7].finiteAtLeast(0f, optics.rimWidthDp),
      zoom = values[8].finiteClamped(1f, 2f, optics.zoom),
      maxDispersionDp = if (values.size > 9) {
        values[9].finiteClamped(0.1f, 8f, optics.maxDispersionDp)
      } else {
        1.5f
      },
      innerShading = if (values.size > 10) {
        values[10].finiteClamped(0f, 0.35f, optics.innerShading)
      } else {
        0f
      },
      causticStrength = if (values.size > 11) {
        values[11].finiteClamped(0f, 0.25f, optics.causticStrength)
      } else {
        0f
      },
      frostCover = if (values.size > 12) {
        values[12].finiteClamped(0f, 1f, optics.frostCover)
      } else {
        0f
      }
    )
    // Data-class equality prevents marking the effect dirty for an identical payload.
    if (optics == nextOptics) return

    optics = nextOptics
    effectDirty = true
  }

  fun setTouchLight(values: List<Float>) {
    // Exactly four values are required. Position is not clamped, only radius (1..240 dp) and
    // strength (0..0.6).
    if (values.size != 4 || values.any { !it.isFinite() }) return

    val nextLight = TouchLight(
      xDp = values[0],
      yDp = values[1],
      radiusDp = values[2].finiteClamped(1f, 240f, touchLight.radiusDp),
      strength = values[3].finiteClamped(0f, 0.6f, touchLight.strength)
    )
    if (touchLight == nextLight) return

    touchLight = nextLight
    // Under reduced motion the value is stored without dirtying, since `applyRenderEffect` zeroes
    // the strength anyway. It takes effect on the next apply caused by another change.
    if (!reducedMotion) {
      effectDirty = true
    }
  }

  fun setLensWindow(values: List<Float>) {
    // Accepts 6 or 7 values; when magnify is absent it resets to 0.12.
    if (values.size < 6 || values.size >= 8 || values.any { !it.isFinite() }) return

    val nextLens = LensWindow(
      cxDp = values[0],
      cyDp = values[1],
      halfWDp = values[2].finiteAtLeast(0f, lensWindow.halfWDp),
      halfHDp = values[3].finiteAtLeast(0f, lensWindow.halfHDp),
      radiusDp = values[4].finiteAtLeast(0f, lensWindow.radiusDp),
      activeMix = values[5].finiteClamped(0f, 1f, lensWindow.activeMix),
      magnify = if (values.size > 6) {
        values[6].finiteClamped(0f, 0.35f, lensWindow.magnify)
      } else {
        0.12f
      },
    )
    if (lensWindow == nextLens) return

    lensWindow = nextLens
    if (!reducedMotion) {
      effectDirty = true
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Below API 33 no receiver or listeners are registered and `blurAllowed` stays false, so only
    // the fallback draws.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return
    }

    // Forces a fresh source lookup on the first capture after attaching.
    layoutVersion++
    lastLookupLayoutVersion = -1
    failedLookupAttempts = 0
    updateBlurPolicy()

    // Registration may throw; the flag records only a successful registration.
    if (!powerReceiverRegistered) {
      powerReceiverRegistered = runCatching {
        ReceiverCompat.register(
          context,
          powerReceiver,
          IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
        )
      }.isSuccess
    }

    // Guards against adding the listeners twice and against a dead observer.
    if (!observersRegistered && viewTreeObserver.isAlive) {
      observedTreeObserver = viewTreeObserver
      viewTreeObserver.addOnPreDrawListener(preDrawListener)
      viewTreeObserver.addOnScrollChangedListener(scrollListener)
      viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
      observersRegistered = true
    }
  }

  override fun onDetachedFromWindow() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (powerReceiverRegistered) {
        powerReceiverRegistered = false
        runCatching { context.unregisterReceiver(powerReceiver) }
      }

      if (observersRegistered) {
        // Prefers the observer the listeners were added to, if still alive, and otherwise the
        // current one.
        val observer = (observedTreeObserver?.takeIf { it.isAlive }
          ?: viewTreeObserver.takeIf { it.isAlive })
        observer?.removeOnPreDrawListener(preDrawListener)
        observer?.removeOnScrollChangedListener(scrollListener)
        observer?.removeOnGlobalLayoutListener(layoutListener)
        observedTreeObserver = null
        observersRegistered = false
      }
      // Removes the effect from the node before the node is dropped below.
      croppedBackdrop?.let { RenderEffectCompat.clearEffect(it) }
    }

    // Clearing the cached blur and `blurAllowed` makes a later attach rebuild the effect and look
    // up the source again. `runtimeShader` and `shaderCreationAttempted` are kept.
    cachedBlurEffect = null
    cachedBlurRadiusPx = -1f
    blurAllowed = false
    detachRecording()
    clearCapture()
    // A new node is created by the next `applyRenderEffect` that reaches the blur path.
    croppedBackdrop = null
    super.onDetachedFromWindow()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Only density changes matter here; other configuration changes return early.
    if (lastDensity == density) {
      return
    }

    // At zero size `applyRenderEffect` would return anyway. The dirty flags set later by
    // `onSizeChanged` cover that case.
    if (width > 0 && height > 0) {
      fallbackDirty = true
      effectDirty = true
      applyRenderEffect()
      invalidateOutline()
      backdropLayer.invalidate()
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
    super.onSizeChanged(w, h, oldW, oldH)
    // Gives the layer its new bounds immediately so its `onDraw` checks see the new width and
    // height.
    backdropLayer.layout(0, 0, w, h)
    fallbackDirty = true
    // Node size and shader resolution depend on the view size, so the old crop is discarded and
    // re-recorded on the next capture.
    clearCapture()
    invalidateOutline()
    applyRenderEffect()
    backdropLayer.invalidate()
  }

  /**
   * Losing focus changes nothing here; the pre-draw check then keeps the existing capture frozen.
   */
  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (hasWindowFocus) {
      // Regaining focus resets the lookup budget and marks the recording dirty, so content that
      // changed while unfocused is re-recorded.
      layoutVersion++
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        recording?.markDirty()
      }
      invalidate()
      backdropLayer.invalidate()
    }
  }

  private fun applyRenderEffect() {
    val viewWidth = width.toFloat()
    val viewHeight = height.toFloat()
    // At zero size it returns before clearing `effectDirty`, so the change is applied once the
    // view has a size.
    if (viewWidth <= 0f || viewHeight <= 0f) {
      return
    }

    // Compared before `lastDensity` is overwritten, so a density change still forces a fallback
    // rebuild.
    val densityChanged = lastDensity != density
    effectDirty = false
    lastDensity = density

    if (fallbackDirty || densityChanged) {
      fallbackDirty = false
      updateFallbackGradient(viewHeight)
      updateFallbackRim()
    }

    // Below API 33 only the fallback paints are prepared.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return
    }

    // This is the only branch that resets `cropPaddingPx` to 0, which `onDraw` and the capture
    // compare against `recordedPadPx`.
    if (overWebView || !blurAllowed) {
      // Blur is off: drop the padding and cached blur, and reset the backdrop node's effect.
      cropPaddingPx = 0
      cachedBlurEffect = null
      cachedBlurRadiusPx = -1f
      croppedBackdrop?.let { RenderEffectCompat.clearEffect(it) }
      return
    }

    if (!shaderCreationAttempted) {
      shaderCreationAttempted = true
      // Any exception from preparing or creating the shader is logged once, and the null result
      // selects the fallback.
      val shaderResult = runCatching {
        ShaderCompat.prepare()
        ShaderCompat.createShader()
      }
      shaderResult.exceptionOrNull()?.let {
        Log.w("FlowLiquid", "Backdrop shader unavailable; using tinted surfaces", it)
      }
      runtimeShader = shaderResult.getOrNull()
    }

    // Without a shader no crop node is created, so `captureBackdrop` returns false and the layer
    // keeps drawing the fallback.
    val shader = runtimeShader ?: return
    val crop = croppedBackdrop ?: RenderNodeFactory.create().also {
      croppedBackdrop = it
    }

    // Radii of 0.5 dp or less mean no blur. Otherwise pixels are clamped to 1..80. For example, 22
    // dp at density 2.75 gives 60.5 px, and 48 dp at density 2.75 gives 132, clamped to 80.
    val blurRadius = if (blurRadiusDp > 0.5f) {
      (blurRadiusDp * density).coerceIn(1f, 80f)
    } else {
      0f
    }

    // Pad the crop by the blur radius so the blur can sample past the view's edges.
    val pad = if (blurRadius > 0f) {
      // The padding rounds the radius up and is capped at `MAX_CROP_PADDING_PX`; for example, 60.5
      // px becomes 61 px per side.
      kotlin.math.ceil(blurRadius.toDouble()).toInt().coerceIn(0, MAX_CROP_PADDING_PX)
    } else {
      0
    }
    // `onDraw` and `captureBackdrop` compare this against `recordedPadPx` to detect a crop
    // recorded with other padding.
    cropPaddingPx = pad

    ShaderCompat.setResolution(shader, viewWidth, viewHeight)
    ShaderCompat.setCropPadding(shader, pad)
    ShaderCompat.setTintStrength(shader, tintStrength)
    ShaderCompat.setBevelTintRetention(shader, bevelTintRetention)
    // The shade runs 20 dp past the inset. For example, a 24 dp inset at density 2.75 ends at 121
    // px, and a zero inset disables it.
    val statusInsetPx = if (statusBarInsetDp > 0f) (statusBarInsetDp + 20f) * density else 0f
    ShaderCompat.setStatusBarShadeEnd(shader, statusInsetPx)
    ShaderCompat.setEdgeDirection(shader, edgeDirection)
    // The fade starts at 1 − feather/height. For example, 32 dp at density 2.75 is 88 px; on a 400
    // px view that gives 0.78, capped at 0.9, and 0 when there is no feather.
    ShaderCompat.setEdgeFadeStart(
      shader,
      if (edgeFeatherDp > 0f) (1f - edgeFeatherDp * density / viewHeight).coerceIn(0f, 0.9f) else 0f,
    )
    // Edge refraction is 1.8 dp worth of pixels, and only with a feather and motion allowed.
    ShaderCompat.setEdgeRefraction(shader, if (reducedMotion || edgeFeatherDp == 0f) 0f else density * 1.8f)
    val cornerRadiusPx = cornerRadiusDp * density
    // The corner radius has a 1 px minimum.
    ShaderCompat.setCornerRadius(shader, if (cornerRadiusPx < 1f) 1f else cornerRadiusPx)

    // Reduced motion drops bend and dispersion but keeps the bevel depth.
    val bend = if (reducedMotion) 0f else optics.bendStrength
    val split = if (reducedMotion) 0f else optics.spectralSplit
    // Depth is the smaller side times `depthRatio`, capped at `maxDepthDp`. For example, a 300×120
    // px view with ratio 0.3 gives 36 px, which is under a 36 dp × 2.75 = 99 px cap.
    ShaderCompat.setLens(
      shader,
      bend,
      split,
      (min(viewWidth, viewHeight) * optics.depthRatio).coerceAtMost(optics.maxDepthDp * density),
      optics.zoom,
    )
    // Frost cover is passed through even under reduced motion.
    UniformCompat.setLensExtra(
      shader,
      if (reducedMotion) 0f else optics.innerShading,
      if (reducedMotion) 0f else optics.causticStrength,
      optics.frostCover,
    )
    // The position is scaled to pixels; the radius has a 1 px minimum.
    UniformCompat.setTouchLight(
      shader,
      touchLight.xDp * density,
      touchLight.yDp * density,
      (touchLight.radiusDp * density).let { if (it < 1f) 1f else it },
      if (reducedMotion) 0f else touchLight.strength,
    )
    UniformCompat.setLensRect(
      shader,
      lensWindow.cxDp * density,
      lensWindow.cyDp * density,
      lensWindow.halfWDp * density,
      lensWindow.halfHDp * density,
    )
    // The last value is 0.45 of the smaller half-extent, bounded to 2 px..24 dp. For example,
    // half-sizes of 40 and 20 dp give 9 dp worth of pixels.
    UniformCompat.setLensStyle(
      shader,
      (lensWindow.radiusDp * density).let { if (it < 1f) 1f else it },
      if (reducedMotion) 0f else lensWindow.activeMix,
      if (reducedMotion) 0f else lensWindow.magnify,
      (minOf(lensWindow.halfWDp, lensWindow.halfHDp) * 0.45f * density).coerceIn(
        2f,
        24f * density,
      ),
    )
    UniformCompat.setOpticsColor(
      shader,
      optics.saturation,
      optics.gain,
      optics.rimShine,
      optics.rimWidthDp * density,
    )
    // Colors are sent as unpremultiplied RGBA in the 0..1 range.
    setColorUniform(shader, "tintColor", tintColorInt)
    UniformCompat.setMaxDispersion(shader, optics.maxDispersionDp * density)
    setColorUniform(shader, "rimColor", rimColorInt)

    val shaderEffect = ShaderCompat.createEffect(shader)
    // With no blur the node gets only the shader effect, and the blur cache is reset.
    if (blurRadius <= 0f) {
      cachedBlurEffect = null
      cachedBlurRadiusPx = -1f
      RenderEffectCompat.setShaderEffect(crop, shaderEffect)
      return
    }

    // Reuse the cached blur effect while the radius stays within a quarter pixel.
    val blurEffect = cachedBlurEffect?.takeIf {
      // A small radius drift reuses the existing blur effect instead of allocating a new one.
      abs(cachedBlurRadiusPx - blurRadius) <= 0.25f
    } ?: RenderEffectCompat
      .createBlur(blurRadius, blurRadius)
      .also {
        cachedBlurEffect = it
        cachedBlurRadiusPx = blurRadius
      }

    // `RenderEffect.createChainEffect(outer, inner)` applies the inner effect first, so the shader
    // samples the already blurred crop.
    RenderEffectCompat.setChainedEffect(
      crop,
      RenderEffect.createChainEffect(shaderEffect, blurEffect),
    )
  }

  /**
   * Records the source view's node, mapped into this view's coordinates, into the
   * cropped backdrop. Returns whether the backdrop node changed.
   */
  private fun captureBackdrop(): Boolean {
    // These preconditions make capture impossible or pointless; a near-zero alpha means the glass
    // is invisible.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      !isHardwareAccelerated ||
      sourceNativeId.isEmpty() ||
      alpha <= 0.001f
    ) {
      return false
    }

    // Bring the effect up to date before capturing.
    if (effectDirty || lastDensity != density || (croppedBackdrop == null && !shaderCreationAttempted)) {
      // This also creates the crop node on the first capture when the shader is available.
      applyRenderEffect()
      invalidateOutline()
    }

    // A null node means blur is off or the shader is unavailable, so there is nothing to capture
    // into.
    val crop = croppedBackdrop ?: return false

    // A source that has left the window is discarded together with its recording.
    var resolvedSource = sourceView?.takeIf { it.isAttachedToWindow }
    if (resolvedSource == null && (sourceView != null || recording != null)) {
      detachRecording()
    }

    if (resolvedSource == null) {
      // Each layout pass restores the full retry budget. For example, after 8 failed lookups no
      // further lookup runs until `layoutVersion` changes.
      val layoutChanged = lastLookupLayoutVersion != layoutVersion
      if (layoutChanged) {
        lastLookupLayoutVersion = layoutVersion
        failedLookupAttempts = 0
      }

      // Look the source up after every layout pass, with a limited number of
      // retries in between.
      if (layoutChanged ||
        failedLookupAttempts < MAX_LOOKUP_RETRIES
      ) {
        // Reject a source that is this view or one of its ancestors.
        resolvedSource = ReactFindViewUtil.findView(rootView, sourceNativeId)
          ?.takeIf { candidate ->
            var current: View? = this
            // Walks from this view up the parents. Recording an ancestor would draw the glass into
            // its own backdrop.
            while (current != null) {
              if (current === candidate) return@takeIf false
              current = current.parent as? View
            }
            true
          }
        // A found source gets a fresh attached recording, and the old crop is cleared so it is
        // redrawn from the new source.
        if (resolvedSource != null) {
          failedLookupAttempts = 0
          detachRecording()
          sourceView = resolvedSource
          // `attach` runs on the new recording before it is stored; `detachRecording` above
          // released the previous one.
          recording = GlassBackdropRecording.forView(resolvedSource).also { it.attach() }
          clearCapture()
        } else {
          failedLookupAttempts++
        }
      }
    }
    val sourceChrome = resolvedSource

    // `clearCapture` returns true when it discarded content, which makes the pre-draw caller
    // invalidate the layer.
    if (sourceChrome == null || !sourceChrome.isShown) {
      return clearCapture()
    }

    if (sourceChrome.width <= 0 || sourceChrome.height <= 0) {
      return clearCapture()
    }

    // Both transforms go to the same global space, so the source can be placed relative to the
    // glass regardless of the views' parents.
    selfMatrix.reset()
    sourceMatrix.reset()
    transformMatrixToGlobal(selfMatrix)
    sourceChrome.transformMatrixToGlobal(sourceMatrix)
    selfBounds.set(0f, 0f, width.toFloat(), height.toFloat())
    // The mapped bounds are used only for the overlap test below.
    selfMatrix.mapRect(selfBounds)
    sourceBounds.set(0f, 0f, sourceChrome.width.toFloat(), sourceChrome.height.toFloat())
    sourceMatrix.mapRect(sourceBounds)

    // Nothing to capture when the glass does not overlap the source.
    if (!RectF.intersects(selfBounds, sourceBounds)) {
      return clearCapture()
    }

    // A non-invertible transform, such as a scale of 0, cannot map the source into this view.
    if (!selfMatrix.invert(invSelfMatrix)) {
      return clearCapture()
    }
    // `setConcat(a, b)` applies `b` first: source-local to global, then global to glass-local. For
    // example, a source at global y 0 and glass at global y 500 give a translation of -500.
    relMatrix.setConcat(invSelfMatrix, sourceMatrix)

    relMatrix.getValues(relValues)
    val glassRecording = recording ?: return false
    // When the recording cannot be made, the stale crop is discarded rather than left showing old
    // content.
    if (!glassRecording.recordIfDirty(sourceChrome)) {
      // The source could not be recorded; drop the capture.
      return clearCapture()
    }
    // A revision change means the source node has newer content than the crop.
    val freshContentAvailable = consumedRevision != glassRecording.revision
    val pad = cropPaddingPx
    // Skips re-recording when content, transform, color and padding all match the last recording.
    if (!freshContentAvailable &&
      croppedBackdrop?.hasDisplayList() == true &&
      hasRecordedMatrix &&
      Arrays.equals(relValues, recordedMatrixValues) &&
      recordedBackdropColor == backdropColor &&
      recordedPadPx == pad
    ) {
      return false
    }

    // The node is padded on every side; `onDraw` shifts it back by the same padding.
    RenderNodeBounds.setSize(
      crop,
      width + pad * 2,
      height + pad * 2,
    )
    val canvas = crop.beginRecording()
    try {
      // The backdrop color fills the whole padded node, so the blur margin samples this color
      // where the source does not reach.
      canvas.drawColor(backdropColor)
      if (pad != 0) {
        // The offset puts the view's origin at (pad, pad) inside the node.
        canvas.translate(pad.toFloat(), pad.toFloat())
      }
      canvas.concat(relMatrix)
      canvas.drawRenderNode(glassRecording.node)
    } finally {
      // In `finally`, so the recording is closed even if drawing throws.
      crop.endRecording()
    }

    // The state saved here is what the skip check above compares on the next frame.
    consumedRevision = glassRecording.revision
    relValues.copyInto(recordedMatrixValues)
    hasRecordedMatrix = true
    recordedPadPx = pad
    recordedBackdropColor = backdropColor
    return true
  }

  /**
   * Invalidates the capture bookkeeping. On API 33+ it returns true only when a display list was
   * actually discarded.
   */
  private fun clearCapture(): Boolean {
    recordedPadPx = -1
    hasRecordedMatrix = false
    // `recordedPadPx` is reset above even without a node, so `onDraw` cannot draw a node with old
    // padding.
    val crop = croppedBackdrop ?: return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (!crop.hasDisplayList()) {
        return false
      }
      crop.discardDisplayList()
    }
    // -1 forces the next capture to re-record even if the recording revision has not changed.
    consumedRevision = -1
    return true
  }

  /**
   * Detaches the recording before the reference is dropped; `sourceView` is nulled as well, so the
   * next capture looks the source up again.
   */
  private fun detachRecording() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      recording?.detach()
    }
    recording = null
    sourceView = null
  }

  private fun updateBlurPolicy() {
    // Blur needs hardware acceleration and power save off; a null power manager counts as power
    // save off.
    val nextBlurAllowed = isHardwareAccelerated && powerManager?.isPowerSaveMode != true
    if (blurAllowed == nextBlurAllowed) {
      return
    }

    blurAllowed = nextBlurAllowed
    // Disabling drops the recording. Re-enabling relies on the next capture to find the source
    // again.
    if (!nextBlurAllowed) {
      detachRecording()
    }
    // The crop is cleared either way, and `applyRenderEffect` then either strips the effect or
    // rebuilds it.
    clearCapture()
    applyRenderEffect()
    backdropLayer.invalidate()
  }

  private fun updateFallbackGradient(viewHeight: Float) {
    // No gradient without an edge direction, height or tint alpha; `onDraw` then draws nothing in
    // edge mode.
    if (edgeDirection == 0f || viewHeight <= 0f || Color.alpha(tintColorInt) == 0) {
      fallbackGradient = null
      return
    }

    // Three tints share the same RGB: full alpha, alpha 0x99 (153) and alpha 0. This makes the
    // fade change only opacity, not hue.
    val opaqueTint = Color.BLACK or tintColorInt
    val translucentTint = (tintColorInt and 0x00FFFFFF) or 0x99000000.toInt()
    val transparentTint = tintColorInt and 0x00FFFFFF
    // The clear band covers the status bar on the top edge only. For example, 24 dp at density
    // 2.75 is 66 px; over 400 px that is 0.165, capped at 0.85.
    val clearHeight = if (edgeDirection > 0f && statusBarInsetDp > 0f) {
      (statusBarInsetDp * density / viewHeight).coerceIn(0f, 0.85f)
    } else {
      0f
    }

    // With a 32 dp feather: 1 − 88/400 = 0.78, within [0.215, 0.96]. Without a feather: max(0.28,
    // 0.08 + 0.165) = 0.28.
    val edgeFade = if (edgeFeatherDp > 0f) {
      (1f - edgeFeatherDp * density / viewHeight)
        .coerceIn((clearHeight + 0.05f).coerceAtMost(0.92f), 0.96f)
    } else {
      max(0.28f, 0.08f + clearHeight)
    }

    // When a clear band exists, the tint stays fully opaque through it before fading, so the
    // gradient gets four stops instead of three.
    val colors = if (clearHeight > 0f) {
      intArrayOf(opaqueTint, opaqueTint, translucentTint, transparentTint)
    } else {
      intArrayOf(opaqueTint, translucentTint, transparentTint)
    }
    val positions = if (clearHeight > 0f) {
      floatArrayOf(0f, clearHeight, edgeFade, 1f)
    } else {
      floatArrayOf(0f, edgeFade, 1f)
    }

    // A positive direction runs top to bottom; a negative one runs bottom to top, so the opaque
    // end sits on the matching edge.
    fallbackGradient = LinearGradient(
      /* x0 = */ 0f,
      /* y0 = */ if (edgeDirection > 0f) 0f else viewHeight,
      /* x1 = */ 0f,
      /* y1 = */ if (edgeDirection > 0f) viewHeight else 0f,
      /* colors = */ colors,
      /* positions = */ positions,
      /* tile = */ Shader.TileMode.CLAMP,
    )
  }

  private fun updateFallbackRim() {
    fallbackRimPaint.color = rimColorInt
    // The rim is half a dp wide, with a 1 px minimum.
    fallbackRimPaint.strokeWidth = max(1f, density * 0.5f)
  }

  /**
   * Does nothing below API 33, where the `RuntimeShader` uniform API is unavailable.
   */
  private fun setColorUniform(shader: RuntimeShader, name: String, color: Int) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return
    }

    // Sends unpremultiplied 0..1 channels in RGBA order.
    shader.setFloatUniform(
      name,
      Color.red(color) / 255f,
      Color.green(color) / 255f,
      Color.blue(color) / 255f,
      Color.alpha(color) / 255f,
    )
  }

  /**
   * Non-finite input returns the fallback, which the setters pass as the current value, so NaN or
   * infinity leaves state unchanged.
   */
  private fun Float.finiteClamped(minimum: Float, maximum: Float, fallback: Float): Float {
    return if (isFinite()) this.coerceIn(minimum, maximum) else fallback
  }

  /**
   * Same rule with only a lower bound; for example, -5 becomes 0, and NaN keeps the fallback.
   */
  private fun Float.finiteAtLeast(minimum: Float, fallback: Float): Float {
    return if (isFinite()) this.coerceAtLeast(minimum) else fallback
  }

  /**
   * Position and radius are in dp and scaled by density in `applyRenderEffect`. A strength of 0
   * disables the light, per the shader's `touchLight.w` check.
   */
  data class TouchLight(
    val xDp: Float = 0f,
    val yDp: Float = 0f,
    val radiusDp: Float = 1f,
    val strength: Float = 0f,
  )

  /**
   * Center and half-extents are in dp in view-local coordinates. The shader source skips the lens
   * when `activeMix` is at most 0.005 or either half-extent is 1 px or less.
   */
  data class LensWindow(
    val cxDp: Float = 0f,
    val cyDp: Float = 0f,
    val halfWDp: Float = 0f,
    val halfHDp: Float = 0f,
    val radiusDp: Float = 0f,
    val activeMix: Float = 0f,
    val magnify: Float = 0.12f,
  )

  /**
   * Defaults used until `setOptics` receives a valid payload; the field order matches the payload
   * order.
   */
  data class GlassOptics(
    val bendStrength: Float = 0f,
    val spectralSplit: Float = 0f,
    val depthRatio: Float = 0.3f,
    val maxDepthDp: Float = 36f,
    val saturation: Float = 1f,
    val gain: Float = 1f,
    val rimShine: Float = 0.2f,
    val rimWidthDp: Float = 1.22f,
    val zoom: Float = 1f,
    val maxDispersionDp: Float = 1.5f,
    val innerShading: Float = 0f,
    val causticStrength: Float = 0f,
    val frostCover: Float = 0f,
  )

  private companion object {
    /**
     * Equals the 80 px cap on the blur radius, so the padding never exceeds the largest blur.
     */
    const val MAX_CROP_PADDING_PX = 80

    /** Source lookups tried within one layout pass before waiting for the next. */
    const val MAX_LOOKUP_RETRIES = 8

    // Indices into the setOptics payload.
    const val OPTIC_BEND = 0
    const val OPTIC_SPLIT = 1
    const val OPTIC_DEPTH_RATIO = 2
    const val OPTIC_MAX_DEPTH_DP = 3
    const val OPTIC_SATURATION = 4
    const val OPTIC_GAIN = 5
    const val OPTIC_RIM_SHINE = 6
    const val OPTIC_RIM_WIDTH_DP = 7
    const val OPTIC_ZOOM = 8
    const val OPTIC_MAX_DISPERSION_DP = 9
    const val OPTIC_INNER_SHADING = 10
    const val OPTIC_CAUSTIC = 11
    const val OPTIC_FROST = 12

    /**
     * AGSL source sampling a padded `contents` shader. When `abs(edgeDirection)` exceeds 0.5 it
     * fades vertically toward one edge, with a tinted seam and a status-bar shade. Otherwise it
     * finds a rounded-rect distance and edge normal, pulls samples inward near the bevel, and
     * spreads color fringes that saturate at `maxDispersion`. It then grades, tints and adds
     * caustics, blends an optional inner lens window, rim glow and touch light, and returns
     * premultiplied color.
     */
    const val LIQUID_GLASS_AGSL = """
      uniform float2 resolution;
      uniform float cropPadding;
      uniform float cornerRadius;
      uniform float4 lens;
      uniform float4 lensExtra;
      uniform float4 touchLight;
      uniform float4 lensRect;
      uniform float4 lensStyle;
      uniform float4 opticsColor;
      uniform float4 tintColor;
      uniform float tintStrength;
      uniform float bevelTintRetention;
      uniform float statusBarShadeEnd;
      uniform float edgeDirection;
      uniform float edgeFadeStart;
      uniform float edgeRefraction;
      uniform float maxDispersion;
      uniform float4 rimColor;
      uniform shader contents;

      float roundedRectSdf(float2 p, float2 halfSize, float r) {
        float2 d = abs(p) - halfSize + float2(r);
        return length(max(d, 0.0)) + min(max(d.x, d.y), 0.0) - r;
      }

      half3 unpremultiplied(half4 color) {
        return color.a > 0.001 ? color.rgb / color.a : half3(0.0);
      }

      half4 main(float2 fragCoord) {
        float2 pad = float2(cropPadding);
        float2 localCoord = fragCoord - pad;
        float2 low = float2(0.5);
        float2 high = max(low, resolution + pad * 2.0 - low);
        if (abs(edgeDirection) > 0.5) {
          float travel = localCoord.y / max(resolution.y, 1.0);
          float distanceFromEdge = edgeDirection > 0.0 ? travel : 1.0 - travel;
          float fade = smoothstep(edgeFadeStart, 1.0, distanceFromEdge);
          half coverage = half(1.0 - fade);
          float bend = edgeDirection * edgeRefraction * 4.0 * fade * (1.0 - fade);
          half4 blurred = contents.eval(clamp(fragCoord + float2(0.0, bend), low, high));
          float chromeTint = tintStrength * (1.0 - 0.55 * fade);
          // Match the surrounding header/footer at the clip line, then reveal the softened content.
          float seam = 1.0 - smoothstep(0.0, 0.30, distanceFromEdge);
          if (edgeDirection > 0.0 && statusBarShadeEnd > 0.0) {
            float protection = 1.0 - smoothstep(0.0, statusBarShadeEnd, localCoord.y);
            chromeTint = mix(chromeTint, 0.94, protection);
          }
          chromeTint = mix(chromeTint, 1.0, seam);
          half tint = half(tintColor.a * chromeTint);
          half3 shaded = half3(tintColor.rgb) * tint + blurred.rgb * (1.0 - tint);
          half outAlpha = tint + blurred.a * (1.0 - tint);
          return half4(shaded, outAlpha) * coverage;
        }
        float2 halfSize = resolution * 0.5;
        float r = min(cornerRadius, min(halfSize.x, halfSize.y));
        float2 centered = localCoord - halfSize;
        float dist = roundedRectSdf(centered, halfSize, r);

        float depth = max(0.001, lens.z);
        float turn = min(max(r, depth), min(halfSize.x, halfSize.y));
        float2 q = abs(centered) - halfSize + float2(turn);
        float2 sides = 2.0 * step(float2(0.0), centered) - 1.0;
        float2 normal = q.x > 0.0 && q.y > 0.0
          ? sides * normalize(q)
          : (q.x > q.y ? float2(sides.x, 0.0) : float2(0.0, sides.y));
        float lMask = 0.0;
        float2 lHalf = lensRect.zw;
        float2 lCentered = localCoord - lensRect.xy;
        float lRadius = 0.0;
        float lDist = 1.0;
        if (lensStyle.y > 0.005 && lHalf.x > 1.0 && lHalf.y > 1.0) {
          lRadius = min(lensStyle.x, min(lHalf.x, lHalf.y));
          lDist = roundedRectSdf(lCentered, lHalf, lRadius);
          lMask = smoothstep(0.75, -0.75, lDist) * lensStyle.y;
        }

        half3 tinted = half3(0.0);
        half outAlpha = half(0.0);
        float x = clamp(-dist / depth, 0.0, 1.0);
        if (lMask < 0.998) {
          // Glisse expresses bend as a share of half the bevel depth; cap pull so lens refraction never swallows icons.
          float bendDistance = lens.x * depth * 0.5;
          float maxPull = min(halfSize.x, halfSize.y) * 0.42;
          float pull = x < 0.999 ? min(bendDistance, maxPull) * (1.0 - sqrt(max(0.0, (2.0 - x) * x))) : 0.0;
          float2 sampleCoord = pad + halfSize + centered / max(lens.w, 1.0) - normal * pull;
          half4 base = contents.eval(clamp(sampleCoord, low, high));
          half3 baseRgb = unpremultiplied(base);
          // Limit the fringe smoothly so the edge keeps Glisse's weighted spectrum without a hard band.
          if (pull > 0.001 && lens.y > 0.001) {
            float split = max(0.0, pull * lens.y);
            float2 spread = normal * (maxDispersion * split / (maxDispersion + split));
            if (dot(spread, spread) >= 0.04) {
              half4 a = contents.eval(clamp(sampleCoord + spread, low, high));
              half4 b = contents.eval(clamp(sampleCoord + spread * 0.6667, low, high));
              half4 c = contents.eval(clamp(sampleCoord + spread * 0.3333, low, high));
              half4 e = contents.eval(clamp(sampleCoord - spread * 0.3333, low, high));
              half4 f = contents.eval(clamp(sampleCoord - spread * 0.6667, low, high));
              half4 g = contents.eval(clamp(sampleCoord - spread, low, high));
              half aR = a.a > 0.001 ? a.r / a.a : half(0.0);
              half3 bRgb = unpremultiplied(b);
              half3 cRgb = unpremultiplied(c);
              half3 eRgb = unpremultiplied(e);
              half3 fRgb = unpremultiplied(f);
              half gB = g.a > 0.001 ? g.b / g.a : half(0.0);
              baseRgb = half3(
                (aR + bRgb.r * 0.6667 + cRgb.r * 0.3333) * 0.5,
                (bRgb.g * 0.3333 + cRgb.g * 0.6667 + baseRgb.g
                  + eRgb.g * 0.6667 + fRgb.g * 0.3333) / 3.0,
                (eRgb.b * 0.3333 + fRgb.b * 0.6667 + gB) * 0.5
              );
              base.a = (a.a + b.a + c.a + base.a + e.a + f.a + g.a) / 7.0;
            }
          }

          half shade = dot(baseRgb, half3(0.2126, 0.7152, 0.0722));
          half3 graded = clamp(mix(half3(shade), baseRgb, half(opticsColor.x)) * half(opticsColor.y), 0.0, 1.0);
          float clearMix = clamp(1.0 - lensExtra.z, 0.0, 1.0);
          if (lensExtra.x > 0.001 && x < 0.75) {
            float innerBand = smoothstep(-depth * 0.75, -1.0, dist);
            float topLeftBias = clamp(-normal.y * 0.65 - normal.x * 0.35, 0.0, 1.0);
            graded *= half(clamp(1.0 - innerBand * topLeftBias * lensExtra.x * clearMix * 1.4, 0.65, 1.0));
          }
          float veil = mix(bevelTintRetention, 1.0, smoothstep(0.0, 0.35, x));
          half tintAlpha = half(tintColor.a * tintStrength * veil);
          half3 outPremul = half3(tintColor.rgb) * tintAlpha + graded * base.a * (1.0 - tintAlpha);
          outAlpha = tintAlpha + base.a * (1.0 - tintAlpha);
          tinted = outAlpha > 0.001 ? outPremul / outAlpha : half3(0.0);

          if (lensExtra.y > 0.001 && x < 0.85) {
            float causticBand = smoothstep(0.05, 0.35, x) * (1.0 - smoothstep(0.35, 0.85, x));
            float causticDepth = causticBand * clamp(normal.y, 0.0, 1.0);
            tinted = clamp(tinted + half3(1.0, 0.92, 0.86) * half(causticDepth * lensExtra.y * clearMix), 0.0, 1.0);
          }
        }

        if (lMask > 0.002) {
          float lDepth = max(1.0, lensStyle.w);
          float lTurn = min(max(lRadius, lDepth), min(lHalf.x, lHalf.y));
          float2 lQ = abs(lCentered) - lHalf + float2(lTurn);
          float2 lSides = 2.0 * step(float2(0.0), lCentered) - 1.0;
          float2 lNormal = lQ.x > 0.0 && lQ.y > 0.0
            ? lSides * normalize(lQ)
            : (lQ.x > lQ.y ? float2(lSides.x, 0.0) : float2(0.0, lSides.y));
          float lx = clamp(-lDist / lDepth, 0.0, 1.0);
          float lMag = 1.0 + lensStyle.z * clamp(lx, 0.0, 1.0);
          float lPull = lDepth * 0.85 * (1.0 - sqrt(max(0.0, (2.0 - lx) * lx)));
          float2 lSample = pad + lensRect.xy + lCentered / lMag - lNormal * lPull;
          half4 lBase = contents.eval(clamp(lSample, low, high));
          half3 lRgb = unpremultiplied(lBase);
          float2 lSpread = lNormal * min(maxDispersion * 1.15, max(0.0, lPull * 0.25));
          if (dot(lSpread, lSpread) >= 0.04) {
            lRgb.r = unpremultiplied(contents.eval(clamp(lSample + lSpread, low, high))).r;
            lRgb.b = unpremultiplied(contents.eval(clamp(lSample - lSpread, low, high))).b;
          }
          float lLine = clamp(1.0 + lDist / max(0.001, opticsColor.w * 1.1), 0.0, 1.0);
          float lDiag = (lNormal.x + lNormal.y) * 0.7071068;
          float lRim = (0.35 + 0.65 * max(clamp(-lDiag, 0.0, 1.0), 0.6 * clamp(lDiag, 0.0, 1.0))) * (lLine * lLine);
          float lCausticBand = smoothstep(0.05, 0.35, lx) * (1.0 - smoothstep(0.35, 0.85, lx));
          float lCaustic = lCausticBand * clamp(lNormal.y, 0.0, 1.0) * 0.10;
          half3 lSampled = clamp(lRgb + half3(1.0, 0.92, 0.86) * half(lCaustic), 0.0, 1.0);
          half lRimAlpha = half(clamp(lRim * max(rimColor.a, 0.45), 0.0, 1.0));
          half lFillBlend = half(lMask) * lBase.a;
          tinted = mix(tinted, lSampled, lFillBlend);
          tinted = mix(tinted, half3(rimColor.rgb), half(lMask) * lRimAlpha);
          outAlpha = max(outAlpha, max(lFillBlend, half(lMask) * lRimAlpha));
        }

        float glowWidth = max(opticsColor.w * 2.2, 0.036 * min(resolution.x, resolution.y));
        if (opticsColor.z > 0.001 && rimColor.a > 0.001 && dist > -glowWidth) {
          float line = clamp(1.0 + dist / max(0.001, opticsColor.w), 0.0, 1.0);
          float glow = clamp(1.0 + dist / max(0.001, glowWidth), 0.0, 1.0);
          float diagonal = (normal.x + normal.y) * 0.7071068;
          float key = clamp(-diagonal, 0.0, 1.0);
          float fill = clamp(diagonal, 0.0, 1.0);
          float rimLight = opticsColor.z * (0.28 + 0.72 * max(key, 0.58 * fill)) * max(line * line, 0.22 * glow * glow * glow);
          half rimAlpha = half(clamp(rimLight * rimColor.a, 0.0, 1.0));
          tinted = mix(tinted, half3(rimColor.rgb), rimAlpha);
          outAlpha = max(outAlpha, rimAlpha);
        }

        if (touchLight.w > 0.001) {
          float tl = clamp(1.0 - length(localCoord - touchLight.xy) / max(touchLight.z, 1.0), 0.0, 1.0);
          float tlGlow = clamp(tl * tl * touchLight.w, 0.0, 0.6);
          tinted = mix(tinted, half3(1.0), half(tlGlow));
        }

        return half4(tinted * outAlpha, outAlpha);
      }
    """
  }
}
