/*
 * Builds the definition of a bridge module: two argument-free functions under the keys
 * "isSupported" and "getApiLevel" answer from the device's Android API level, and two view
 * definitions are built, one for LiquidGlassBackdropView with sixteen props and one for
 * LiquidGlassSourceView with none. Each prop pairs a value converter with a setter that writes a
 * fixed default to the view whenever the incoming value is null. The three list props fall back to
 * the shared lists in the companion object. All of the work happens inside definition(), between
 * the opening and closing gl3 calls.
 */
package com.veltelor.bridge

import android.os.Build
import android.view.View
import kotlin.reflect.typeOf
import unnamed.av1
import unnamed.b35
import unnamed.e13
import unnamed.gl3
import unnamed.h13
import unnamed.hf4
import unnamed.k40
import unnamed.m55
import unnamed.ni1
import unnamed.nv3
import unnamed.oq2
import unnamed.pv3
import unnamed.qn4
import unnamed.rq2
import unnamed.s8
import unnamed.sq2
import unnamed.w8
import unnamed.wv4

/**
 * Has no state of its own; everything it contributes is produced by definition().
 */
class LiquidGlassModule : oq2() {
  /**
   * Builds the whole definition in one pass and returns what moduleBuilder.m() produces. The
   * try/finally makes the closing gl3.i() run after the gl3.b call even when a step in between
   * throws.
   */
  override fun definition(): sq2 {
    gl3.b("[ExpoModulesCore] ${this::class.java}.ModuleDefinition")
    try {
      val moduleBuilder = rq2(this)
      moduleBuilder.k("VelteLorLiquidGlass")

      // Both functions take no arguments; their return type is resolved once and cached.
      var isSupportedReturnType = pv3.a()[Any::class.java] as nv3?
      if (isSupportedReturnType == null) {
        // When no return type is cached yet, it is built from Any's class descriptor and stored.
        // If ni1.r yields null, ni1.s is used instead.
        isSupportedReturnType = nv3(ni1.r(Any::class.java) ?: ni1.s(Any::class.java, null))
        pv3.a()[Any::class.java] = isSupportedReturnType
      }
      // Takes no argument converters and ignores its argument array. For example, SDK_INT 32 gives
      // false and SDK_INT 33 (TIRAMISU) gives true.
      moduleBuilder.j()["isSupported"] = hf4(
        "isSupported",
        emptyArray<s8>(),
        isSupportedReturnType,
        { _: Array<out Any?> -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
      )

      // The lookup uses the same Any key as the one above. If the entry stored a few lines earlier
      // is still present, the branch below is skipped and both functions share that return type.
      var apiLevelReturnType = pv3.a()[Any::class.java] as nv3?
      if (apiLevelReturnType == null) {
        apiLevelReturnType = nv3(ni1.r(Any::class.java) ?: ni1.s(Any::class.java, null))
        pv3.a()[Any::class.java] = apiLevelReturnType
      }
      // Returns the raw SDK_INT, for example 34, with no mapping.
      moduleBuilder.j()["getApiLevel"] = hf4(
        "getApiLevel",
        emptyArray<s8>(),
        apiLevelReturnType,
        { _: Array<out Any?> -> Build.VERSION.SDK_INT },
      )

      // If building the descriptor through qn4 throws, runCatching turns the failure into null and
      // b35.H(typeOf()) supplies the type instead. The view, source view and converters all follow
      // this same try-then-fallback pattern.
      val backdropViewType = runCatching {
        qn4(m55.G(h13.a(LiquidGlassBackdropView::class.java, false, null))) { typeOf<LiquidGlassBackdropView>() }
      }.getOrNull() ?: b35.H(typeOf<LiquidGlassBackdropView>())
      // The backdrop view definition is built from the view class, its resolved type and
      // moduleBuilder.h(). The props, the callback and the name are attached to it before it is
      // passed on.
      val backdropView = wv4(LiquidGlassBackdropView::class, backdropViewType, moduleBuilder.h())
      av1.a(backdropView)
      backdropView.d = "LiquidGlassBackdropView"

      // Each prop takes its converter from the shared cache, or builds one from the prop's type.
      var blurRadiusConverter = w8.a()[Float::class to false] as s8?
      if (blurRadiusConverter == null) {
        // This branch runs only on a cache miss. A converter built here is used for this prop but
        // is not written back to w8.a(), so each later Float prop repeats the lookup.
        val type = runCatching { qn4(m55.G(h13.e)) { typeOf<Float>() } }.getOrNull()
        blurRadiusConverter = s8(type ?: b35.H(typeOf<Float>()), null)
      }
      // A null blurRadius is written to the view as 22f. The same 22f also goes to k40 as the
      // fourth argument.
      backdropView.c()["blurRadius"] = k40(
        "blurRadius",
        blurRadiusConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setBlurRadius(v ?: 22f) },
        22f,
      )

      var cornerRadiusConverter = w8.a()[Float::class to false] as s8?
      if (cornerRadiusConverter == null) {
        val type = runCatching { qn4(m55.G(h13.e)) { typeOf<Float>() } }.getOrNull()
        cornerRadiusConverter = s8(type ?: b35.H(typeOf<Float>()), null)
      }
      // A null cornerRadius becomes 24f.
      backdropView.c()["cornerRadius"] = k40(
        "cornerRadius",
        cornerRadiusConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setCornerRadius(v ?: 24f) },
        24f,
      )

      var tintColorConverter = w8.a()[Int::class to false] as s8?
      if (tintColorConverter == null) {
        val type = runCatching { qn4(m55.G(h13.a)) { typeOf<Int>() } }.getOrNull()
        tintColorConverter = s8(type ?: b35.H(typeOf<Int>()), null)
      }
      // Colors arrive as Int. A null tintColor is stored as 0.
      backdropView.c()["tintColor"] = k40(
        "tintColor",
        tintColorConverter,
        { view: LiquidGlassBackdropView, v: Int? -> view.setTintColor(v ?: 0) },
        0,
      )

      var rimColorConverter = w8.a()[Int::class to false] as s8?
      if (rimColorConverter == null) {
        val type = runCatching { qn4(m55.G(h13.a)) { typeOf<Int>() } }.getOrNull()
        rimColorConverter = s8(type ?: b35.H(typeOf<Int>()), null)
      }
      backdropView.c()["rimColor"] = k40(
        "rimColor",
        rimColorConverter,
        { view: LiquidGlassBackdropView, v: Int? -> view.setRimColor(v ?: 0) },
        0,
      )

      var tintStrengthConverter = w8.a()[Float::class to false] as s8?
      if (tintStrengthConverter == null) {
        val type = runCatching { qn4(m55.G(h13.e)) { typeOf<Float>() } }.getOrNull()
        tintStrengthConverter = s8(type ?: b35.H(typeOf<Float>()), null)
      }
      // A null tintStrength becomes 1f rather than 0f, unlike most of the Float props.
      backdropView.c()["tintStrength"] = k40(
        "tintStrength",
        tintStrengthConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setTintStrength(v ?: 1f) },
        1f,
      )

      var edgeDirectionConverter = w8.a()[Float::class to false] as s8?
      if (edgeDirectionConverter == null) {
        val type = runCatching { qn4(m55.G(h13.e)) { typeOf<Float>() } }.getOrNull()
        edgeDirectionConverter = s8(type ?: b35.H(typeOf<Float>()), null)
      }
      backdropView.c()["edgeDirection"] = k40(
        "edgeDirection",
        edgeDirectionConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setEdgeDirection(v ?: 0f) },
        0f,
      )

      var statusBarInsetConverter = w8.a()[Float::class to false] as s8?
      if (statusBarInsetConverter == null) {
        val type = runCatching { qn4(m55.G(h13.e)) { typeOf<Float>() } }.getOrNull()
        statusBarInsetConverter = s8(type ?: b35.H(typeOf<Float>()), null)
      }
      backdropView.c()["statusBarInset"] = k40(
        "statusBarInset",
        statusBarInsetConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setStatusBarInset(v ?: 0f) },
        0f,
      )

      var bevelTintRetentionConverter = w8.a()[Float::class to false] as s8?
      if (bevelTintRetentionConverter == null) {
        val type = runCatching { qn4(m55.G(h13.e)) { typeOf<Float>() } }.getOrNull()
        bevelTintRetentionConverter = s8(type ?: b35.H(typeOf<Float>()), null)
      }
      // A null bevelTintRetention also becomes 1f.
      backdropView.c()["bevelTintRetention"] = k40(
        "bevelTintRetention",
        bevelTintRetentionConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setBevelTintRetention(v ?: 1f) },
        1f,
      )

      var edgeFeatherConverter = w8.a()[Float::class to false] as s8?
      if (edgeFeatherConverter == null) {
        val type = runCatching { qn4(m55.G(h13.e)) { typeOf<Float>() } }.getOrNull()
        edgeFeatherConverter = s8(type ?: b35.H(typeOf<Float>()), null)
      }
      backdropView.c()["edgeFeather"] = k40(
        "edgeFeather",
        edgeFeatherConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setEdgeFeather(v ?: 0f) },
        0f,
      )

      var opticsConverter = w8.a()[List::class to false] as s8?
      if (opticsConverter == null) {
        val type = runCatching {
          // The List descriptor is built with h13.e as its single type argument, which is the same
          // element descriptor the Float props use, matching typeOf<List<Float>>().
          qn4(m55.G(h13.b(List::class.java, false, arrayOf<e13>(h13.e).asList()))) { typeOf<List<Float>>() }
        }.getOrNull()
        opticsConverter = s8(type ?: b35.H(typeOf<List<Float>>()), null)
      }
      // A null optics value is replaced by DEFAULT_OPTICS, which is the same shared instance each
      // time, not a copy.
      backdropView.c()["optics"] = k40(
        "optics",
        opticsConverter,
        { view: LiquidGlassBackdropView, v: List<Float>? -> view.setOptics(v ?: DEFAULT_OPTICS) },
        DEFAULT_OPTICS,
      )

      var touchLightConverter = w8.a()[List::class to false] as s8?
      if (touchLightConverter == null) {
        val type = runCatching {
          qn4(m55.G(h13.b(List::class.java, false, arrayOf<e13>(h13.e).asList()))) { typeOf<List<Float>>() }
        }.getOrNull()
        touchLightConverter = s8(type ?: b35.H(typeOf<List<Float>>()), null)
      }
      // A null touchLight value is replaced by the shared four-element DEFAULT_TOUCH_LIGHT.
      backdropView.c()["touchLight"] = k40(
        "touchLight",
        touchLightConverter,
        { view: LiquidGlassBackdropView, v: List<Float>? -> view.setTouchLight(v ?: DEFAULT_TOUCH_LIGHT) },
        DEFAULT_TOUCH_LIGHT,
      )

      var lensWindowConverter = w8.a()[List::class to false] as s8?
      if (lensWindowConverter == null) {
        val type = runCatching {
          qn4(m55.G(h13.b(List::class.java, false, arrayOf<e13>(h13.e).asList()))) { typeOf<List<Float>>() }
        }.getOrNull()
        lensWindowConverter = s8(type ?: b35.H(typeOf<List<Float>>()), null)
      }
      // A null lensWindow value is replaced by the shared seven-element DEFAULT_LENS_WINDOW.
      backdropView.c()["lensWindow"] = k40(
        "lensWindow",
        lensWindowConverter,
        { view: LiquidGlassBackdropView, v: List<Float>? -> view.setLensWindow(v ?: DEFAULT_LENS_WINDOW) },
        DEFAULT_LENS_WINDOW,
      )

      var sourceNativeIdConverter = w8.a()[String::class to false] as s8?
      if (sourceNativeIdConverter == null) {
        val type = runCatching { qn4(m55.G(h13.i)) { typeOf<String>() } }.getOrNull()
        sourceNativeIdConverter = s8(type ?: b35.H(typeOf<String>()), null)
      }
      // A null sourceNativeId is stored as "", the same value given as the default.
      backdropView.c()["sourceNativeId"] = k40(
        "sourceNativeId",
        sourceNativeIdConverter,
        { view: LiquidGlassBackdropView, v: String? -> view.setSourceNativeId(v ?: "") },
        "",
      )

      var backdropColorConverter = w8.a()[Int::class to false] as s8?
      if (backdropColorConverter == null) {
        val type = runCatching { qn4(m55.G(h13.a)) { typeOf<Int>() } }.getOrNull()
        backdropColorConverter = s8(type ?: b35.H(typeOf<Int>()), null)
      }
      backdropView.c()["backdropColor"] = k40(
        "backdropColor",
        backdropColorConverter,
        { view: LiquidGlassBackdropView, v: Int? -> view.setBackdropColor(v ?: 0) },
        0,
      )

      var overWebViewConverter = w8.a()[Boolean::class to false] as s8?
      if (overWebViewConverter == null) {
        val type = runCatching { qn4(m55.G(h13.k)) { typeOf<Boolean>() } }.getOrNull()
        overWebViewConverter = s8(type ?: b35.H(typeOf<Boolean>()), null)
      }
      // Writing v == true maps both null and false to false, so only an explicit true sets
      // overWebView.
      backdropView.c()["overWebView"] = k40(
        "overWebView",
        overWebViewConverter,
        { view: LiquidGlassBackdropView, v: Boolean? -> view.setOverWebView(v == true) },
        false,
      )

      var reducedMotionConverter = w8.a()[Boolean::class to false] as s8?
      if (reducedMotionConverter == null) {
        val type = runCatching { qn4(m55.G(h13.k)) { typeOf<Boolean>() } }.getOrNull()
        reducedMotionConverter = s8(type ?: b35.H(typeOf<Boolean>()), null)
      }
      // Uses the same null-to-false mapping as overWebView.
      backdropView.c()["reducedMotion"] = k40(
        "reducedMotion",
        reducedMotionConverter,
        { view: LiquidGlassBackdropView, v: Boolean? -> view.setReducedMotion(v == true) },
        false,
      )

      // Re-applies the optics after each batch of prop updates.
      backdropView.g = { view: View ->
        (view as LiquidGlassBackdropView).updateOptics()
      }
      // The backdrop definition is handed to moduleBuilder.q only after every prop and the batch
      // callback have been attached to it.
      moduleBuilder.q(backdropView.a())

      // The source view goes through the same steps as the backdrop view but gets no props and no
      // batch callback.
      val sourceViewType = runCatching {
        qn4(m55.G(h13.a(LiquidGlassSourceView::class.java, false, null))) { typeOf<LiquidGlassSourceView>() }
      }.getOrNull() ?: b35.H(typeOf<LiquidGlassSourceView>())
      val sourceView = wv4(LiquidGlassSourceView::class, sourceViewType, moduleBuilder.h())
      av1.a(sourceView)
      sourceView.d = "LiquidGlassSourceView"
      moduleBuilder.q(sourceView.a())

      // The result is returned before the finally block runs gl3.i().
      return moduleBuilder.m()
    } finally {
      gl3.i()
    }
  }

  companion object {
    /**
     * Has thirteen entries; the optics setter receives this exact list whenever the prop is null.
     */
    val DEFAULT_OPTICS: List<Float> = listOf(0f, 0f, 0.3f, 36f, 1f, 1f, 0.2f, 1.22f, 1f, 1.5f, 0f, 0f, 0f)

    /**
     * Has four entries and is used when touchLight is null.
     */
    val DEFAULT_TOUCH_LIGHT: List<Float> = listOf(0f, 0f, 1f, 0f)

    /**
     * Has seven entries, all zero, and is used when lensWindow is null.
     */
    val DEFAULT_LENS_WINDOW: List<Float> = listOf(0f, 0f, 0f, 0f, 0f, 0f, 0f)
  }
}
