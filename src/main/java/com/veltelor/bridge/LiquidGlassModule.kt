/*
 * Builds the definition of a bridge module: two argument-free functions under the keys
 * "isSupported" and "getApiLevel" answer from the device's Android API level, and two view
 * definitions are built, one for LiquidGlassBackdropView with sixteen props and one for
 * LiquidGlassSourceView with none. Each prop pairs a value converter with a setter that writes a
 * fixed default to the view whenever the incoming value is null. The three list props fall back to
 * the shared lists in the companion object. All of the work happens inside definition(), between
 * the opening and closing Trace calls.
 */
package com.veltelor.bridge

import android.os.Build
import android.os.Trace
import android.view.View
import expo.modules.kotlin.modules.FunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.AnyTypeProvider
import expo.modules.kotlin.types.LazyKType
import expo.modules.kotlin.types.ReturnType
import expo.modules.kotlin.types.ReturnTypeProvider
import expo.modules.kotlin.types.TypeDescriptors
import expo.modules.kotlin.views.PropComponent
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.typeOf

/**
 * Has no state of its own; everything it contributes is produced by definition().
 */
class LiquidGlassModule : Module() {
  /**
   * Builds the whole definition in one pass and returns what moduleBuilder.buildModule() produces.
   * The try/finally makes the closing Trace.endSection() run after Trace.beginSection even when a
   * step in between throws.
   */
  override fun definition(): ModuleDefinitionData {
    Trace.beginSection("[ExpoModulesCore] ${this::class.java}.ModuleDefinition")
    try {
      val moduleBuilder = ModuleDefinitionBuilder(this)
      moduleBuilder.Name("VelteLorLiquidGlass")

      // Both functions take no arguments; their return type is resolved once and cached.
      var isSupportedReturnType = ReturnTypeProvider.types[Any::class.java]
      if (isSupportedReturnType == null) {
        // When no return type is cached yet, it is built from Any's class descriptor and stored.
        // If TypeDescriptors.ready yields null, TypeDescriptors.of builds one.
        isSupportedReturnType = ReturnType(TypeDescriptors.ready(Any::class.java) ?: TypeDescriptors.of(Any::class.java, false, null))
        ReturnTypeProvider.types[Any::class.java] = isSupportedReturnType
      }
      // Takes no argument converters and ignores its argument array. For example, SDK_INT 32 gives
      // false and SDK_INT 33 (TIRAMISU) gives true.
      moduleBuilder.functions["isSupported"] = FunctionComponent(
        "isSupported",
        emptyArray<AnyType>(),
        isSupportedReturnType,
        { _: Array<out Any?> -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
      )

      // The lookup uses the same Any key as the one above. If the entry stored a few lines earlier
      // is still present, the branch below is skipped and both functions share that return type.
      var apiLevelReturnType = ReturnTypeProvider.types[Any::class.java]
      if (apiLevelReturnType == null) {
        apiLevelReturnType = ReturnType(TypeDescriptors.ready(Any::class.java) ?: TypeDescriptors.of(Any::class.java, false, null))
        ReturnTypeProvider.types[Any::class.java] = apiLevelReturnType
      }
      // Returns the raw SDK_INT, for example 34, with no mapping.
      moduleBuilder.functions["getApiLevel"] = FunctionComponent(
        "getApiLevel",
        emptyArray<AnyType>(),
        apiLevelReturnType,
        { _: Array<out Any?> -> Build.VERSION.SDK_INT },
      )

      // If building the descriptor through LazyKType throws, runCatching turns the failure into null
      // and LazyKType.of(typeOf()) supplies the type instead. The view, source view and converters
      // all follow this same try-then-fallback pattern.
      val backdropViewType = runCatching {
        LazyKType(TypeDescriptors.of(LiquidGlassBackdropView::class.java, false, null)) { typeOf<LiquidGlassBackdropView>() }
      }.getOrNull() ?: LazyKType.of(typeOf<LiquidGlassBackdropView>())
      // The backdrop view definition is built from the view class, its resolved type and
      // moduleBuilder.appContext. The props, the callback and the name are attached to it before it
      // is passed on.
      val backdropView = ViewDefinitionBuilder(LiquidGlassBackdropView::class, backdropViewType, moduleBuilder.appContext)
      backdropView.name = "LiquidGlassBackdropView"

      // Each prop takes its converter from the shared cache, or builds one from the prop's type.
      var blurRadiusConverter = AnyTypeProvider.typesMap[Float::class to false]
      if (blurRadiusConverter == null) {
        // This branch runs only on a cache miss. A converter built here is used for this prop but
        // is not written back to AnyTypeProvider.typesMap, so each later Float prop repeats the
        // lookup.
        val type = runCatching { LazyKType(TypeDescriptors.FLOAT) { typeOf<Float>() } }.getOrNull()
        blurRadiusConverter = AnyType(type ?: LazyKType.of(typeOf<Float>()), null)
      }
      // A null blurRadius is written to the view as 22f. The same 22f also goes to PropComponent as
      // the fourth argument.
      backdropView.props["blurRadius"] = PropComponent(
        "blurRadius",
        blurRadiusConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setBlurRadius(v ?: 22f) },
        22f,
      )

      var cornerRadiusConverter = AnyTypeProvider.typesMap[Float::class to false]
      if (cornerRadiusConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.FLOAT) { typeOf<Float>() } }.getOrNull()
        cornerRadiusConverter = AnyType(type ?: LazyKType.of(typeOf<Float>()), null)
      }
      // A null cornerRadius becomes 24f.
      backdropView.props["cornerRadius"] = PropComponent(
        "cornerRadius",
        cornerRadiusConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setCornerRadius(v ?: 24f) },
        24f,
      )

      var tintColorConverter = AnyTypeProvider.typesMap[Int::class to false]
      if (tintColorConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.INT) { typeOf<Int>() } }.getOrNull()
        tintColorConverter = AnyType(type ?: LazyKType.of(typeOf<Int>()), null)
      }
      // Colors arrive as Int. A null tintColor is stored as 0.
      backdropView.props["tintColor"] = PropComponent(
        "tintColor",
        tintColorConverter,
        { view: LiquidGlassBackdropView, v: Int? -> view.setTintColor(v ?: 0) },
        0,
      )

      var rimColorConverter = AnyTypeProvider.typesMap[Int::class to false]
      if (rimColorConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.INT) { typeOf<Int>() } }.getOrNull()
        rimColorConverter = AnyType(type ?: LazyKType.of(typeOf<Int>()), null)
      }
      backdropView.props["rimColor"] = PropComponent(
        "rimColor",
        rimColorConverter,
        { view: LiquidGlassBackdropView, v: Int? -> view.setRimColor(v ?: 0) },
        0,
      )

      var tintStrengthConverter = AnyTypeProvider.typesMap[Float::class to false]
      if (tintStrengthConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.FLOAT) { typeOf<Float>() } }.getOrNull()
        tintStrengthConverter = AnyType(type ?: LazyKType.of(typeOf<Float>()), null)
      }
      // A null tintStrength becomes 1f rather than 0f, unlike most of the Float props.
      backdropView.props["tintStrength"] = PropComponent(
        "tintStrength",
        tintStrengthConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setTintStrength(v ?: 1f) },
        1f,
      )

      var edgeDirectionConverter = AnyTypeProvider.typesMap[Float::class to false]
      if (edgeDirectionConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.FLOAT) { typeOf<Float>() } }.getOrNull()
        edgeDirectionConverter = AnyType(type ?: LazyKType.of(typeOf<Float>()), null)
      }
      backdropView.props["edgeDirection"] = PropComponent(
        "edgeDirection",
        edgeDirectionConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setEdgeDirection(v ?: 0f) },
        0f,
      )

      var statusBarInsetConverter = AnyTypeProvider.typesMap[Float::class to false]
      if (statusBarInsetConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.FLOAT) { typeOf<Float>() } }.getOrNull()
        statusBarInsetConverter = AnyType(type ?: LazyKType.of(typeOf<Float>()), null)
      }
      backdropView.props["statusBarInset"] = PropComponent(
        "statusBarInset",
        statusBarInsetConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setStatusBarInset(v ?: 0f) },
        0f,
      )

      var bevelTintRetentionConverter = AnyTypeProvider.typesMap[Float::class to false]
      if (bevelTintRetentionConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.FLOAT) { typeOf<Float>() } }.getOrNull()
        bevelTintRetentionConverter = AnyType(type ?: LazyKType.of(typeOf<Float>()), null)
      }
      // A null bevelTintRetention also becomes 1f.
      backdropView.props["bevelTintRetention"] = PropComponent(
        "bevelTintRetention",
        bevelTintRetentionConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setBevelTintRetention(v ?: 1f) },
        1f,
      )

      var edgeFeatherConverter = AnyTypeProvider.typesMap[Float::class to false]
      if (edgeFeatherConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.FLOAT) { typeOf<Float>() } }.getOrNull()
        edgeFeatherConverter = AnyType(type ?: LazyKType.of(typeOf<Float>()), null)
      }
      backdropView.props["edgeFeather"] = PropComponent(
        "edgeFeather",
        edgeFeatherConverter,
        { view: LiquidGlassBackdropView, v: Float? -> view.setEdgeFeather(v ?: 0f) },
        0f,
      )

      var opticsConverter = AnyTypeProvider.typesMap[List::class to false]
      if (opticsConverter == null) {
        val type = runCatching {
          // The List descriptor is built with TypeDescriptors.FLOAT as its single type argument, which is the same
          // element descriptor the Float props use, matching typeOf<List<Float>>().
          LazyKType(TypeDescriptors.of(List::class.java, false, listOf(TypeDescriptors.FLOAT))) { typeOf<List<Float>>() }
        }.getOrNull()
        opticsConverter = AnyType(type ?: LazyKType.of(typeOf<List<Float>>()), null)
      }
      // A null optics value is replaced by DEFAULT_OPTICS, which is the same shared instance each
      // time, not a copy.
      backdropView.props["optics"] = PropComponent(
        "optics",
        opticsConverter,
        { view: LiquidGlassBackdropView, v: List<Float>? -> view.setOptics(v ?: DEFAULT_OPTICS) },
        DEFAULT_OPTICS,
      )

      var touchLightConverter = AnyTypeProvider.typesMap[List::class to false]
      if (touchLightConverter == null) {
        val type = runCatching {
          LazyKType(TypeDescriptors.of(List::class.java, false, listOf(TypeDescriptors.FLOAT))) { typeOf<List<Float>>() }
        }.getOrNull()
        touchLightConverter = AnyType(type ?: LazyKType.of(typeOf<List<Float>>()), null)
      }
      // A null touchLight value is replaced by the shared four-element DEFAULT_TOUCH_LIGHT.
      backdropView.props["touchLight"] = PropComponent(
        "touchLight",
        touchLightConverter,
        { view: LiquidGlassBackdropView, v: List<Float>? -> view.setTouchLight(v ?: DEFAULT_TOUCH_LIGHT) },
        DEFAULT_TOUCH_LIGHT,
      )

      var lensWindowConverter = AnyTypeProvider.typesMap[List::class to false]
      if (lensWindowConverter == null) {
        val type = runCatching {
          LazyKType(TypeDescriptors.of(List::class.java, false, listOf(TypeDescriptors.FLOAT))) { typeOf<List<Float>>() }
        }.getOrNull()
        lensWindowConverter = AnyType(type ?: LazyKType.of(typeOf<List<Float>>()), null)
      }
      // A null lensWindow value is replaced by the shared seven-element DEFAULT_LENS_WINDOW.
      backdropView.props["lensWindow"] = PropComponent(
        "lensWindow",
        lensWindowConverter,
        { view: LiquidGlassBackdropView, v: List<Float>? -> view.setLensWindow(v ?: DEFAULT_LENS_WINDOW) },
        DEFAULT_LENS_WINDOW,
      )

      var sourceNativeIdConverter = AnyTypeProvider.typesMap[String::class to false]
      if (sourceNativeIdConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.STRING) { typeOf<String>() } }.getOrNull()
        sourceNativeIdConverter = AnyType(type ?: LazyKType.of(typeOf<String>()), null)
      }
      // A null sourceNativeId is stored as "", the same value given as the default.
      backdropView.props["sourceNativeId"] = PropComponent(
        "sourceNativeId",
        sourceNativeIdConverter,
        { view: LiquidGlassBackdropView, v: String? -> view.setSourceNativeId(v ?: "") },
        "",
      )

      var backdropColorConverter = AnyTypeProvider.typesMap[Int::class to false]
      if (backdropColorConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.INT) { typeOf<Int>() } }.getOrNull()
        backdropColorConverter = AnyType(type ?: LazyKType.of(typeOf<Int>()), null)
      }
      backdropView.props["backdropColor"] = PropComponent(
        "backdropColor",
        backdropColorConverter,
        { view: LiquidGlassBackdropView, v: Int? -> view.setBackdropColor(v ?: 0) },
        0,
      )

      var overWebViewConverter = AnyTypeProvider.typesMap[Boolean::class to false]
      if (overWebViewConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.BOOLEAN) { typeOf<Boolean>() } }.getOrNull()
        overWebViewConverter = AnyType(type ?: LazyKType.of(typeOf<Boolean>()), null)
      }
      // Writing v == true maps both null and false to false, so only an explicit true sets
      // overWebView.
      backdropView.props["overWebView"] = PropComponent(
        "overWebView",
        overWebViewConverter,
        { view: LiquidGlassBackdropView, v: Boolean? -> view.setOverWebView(v == true) },
        false,
      )

      var reducedMotionConverter = AnyTypeProvider.typesMap[Boolean::class to false]
      if (reducedMotionConverter == null) {
        val type = runCatching { LazyKType(TypeDescriptors.BOOLEAN) { typeOf<Boolean>() } }.getOrNull()
        reducedMotionConverter = AnyType(type ?: LazyKType.of(typeOf<Boolean>()), null)
      }
      // Uses the same null-to-false mapping as overWebView.
      backdropView.props["reducedMotion"] = PropComponent(
        "reducedMotion",
        reducedMotionConverter,
        { view: LiquidGlassBackdropView, v: Boolean? -> view.setReducedMotion(v == true) },
        false,
      )

      // Re-applies the optics after each batch of prop updates.
      backdropView.onViewDidUpdateProps = { view: View ->
        (view as LiquidGlassBackdropView).updateOptics()
      }
      // The backdrop definition is handed to moduleBuilder.q only after every prop and the batch
      // callback have been attached to it.
      moduleBuilder.registerViewDefinition(backdropView.build())

      // The source view goes through the same steps as the backdrop view but gets no props and no
      // batch callback.
      val sourceViewType = runCatching {
        LazyKType(TypeDescriptors.of(LiquidGlassSourceView::class.java, false, null)) { typeOf<LiquidGlassSourceView>() }
      }.getOrNull() ?: LazyKType.of(typeOf<LiquidGlassSourceView>())
      val sourceView = ViewDefinitionBuilder(LiquidGlassSourceView::class, sourceViewType, moduleBuilder.appContext)
      sourceView.name = "LiquidGlassSourceView"
      moduleBuilder.registerViewDefinition(sourceView.build())

      // The result is returned before the finally block runs Trace.endSection().
      return moduleBuilder.buildModule()
    } finally {
      Trace.endSection()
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
