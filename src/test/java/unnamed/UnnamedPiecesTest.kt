/*
 * Unit checks for small classes of the unnamed package, most of them without launching the app.
 * They cover a combined context set, dev-server host resolution, Feature parceling, keys and
 * providers, scroll feedback chosen by API level, a loader that caches immediate and resumed
 * results, type alias expansion, insets controller selection and a work timer manager. Tests that
 * need the application or a window call StartRunner.launch first.
 */
package unnamed

import android.graphics.Insets
import android.os.Build
import android.os.Parcel
import android.preference.PreferenceManager
import android.view.WindowInsets
import android.widget.EditText
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import org.robolectric.RuntimeEnvironment
import com.veltelor.pasao.StartRunner
import javax.inject.Provider
import kotlin.UninitializedPropertyAccessException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class UnnamedPiecesTest {
  /**
   * Data-class equality lets a freshly built Key("b") find the element stored under an equal key.
   */
  private data class Key(val name: String) : ContextKey
  /**
   * The key defaults to one built from the name, but it can be given another name's key so that
   * the element replaces that one. toString is the name, so sets print as [a, b].
   */
  private data class Element(val name: String, private val key: Key = Key(name)) : ContextElement {
    override fun getKey() = key
    override fun toString() = name
  }

  @Test
  fun combinedContextKeepsOneElementPerKeyInOrder() {
    val a = Element("a")
    val b = Element("b")
    val ab = a.plus(b) as CombinedContext
    assertEquals("[a, b]", ab.toString())
    assertSame(b, ab.get(Key("b")))
    // Adding an element whose key is already present replaces it in place: b2 takes b's position.
    assertEquals("[a, b2]", ab.plus(Element("b2", Key("b"))).toString())
    // Removing one of two keys gives back the remaining element itself, not a one-element set.
    assertSame(a, ab.minusKey(Key("b")))
    // Removing an absent key returns the same instance.
    assertSame(ab, ab.minusKey(Key("z")))
    assertSame(EmptyContextSet.INSTANCE, a.minusKey(Key("a")))
    // Equality and hash ignore order: b plus a equals a plus b.
    assertEquals(ab, b.plus(a))
    assertEquals(ab.hashCode(), b.plus(a).hashCode())
    assertNotEquals(ab, a.plus(b).plus(Element("c")))
    // fold visits elements in insertion order, a then b.
    assertEquals(listOf("a", "b"), ab.fold(emptyList<String>()) { list, e -> (list as List<*>) + e.toString() })
  }

  @Test
  fun devServerHostComesFromPreferenceOverrideOrDevice() {
    StartRunner.launch()
    val context = RuntimeEnvironment.getApplication()
    // With no override or preference, the host is localhost on port 8081.
    assertEquals("localhost:8081", DevServerHelper(context).serverHost)
    DevSupportSettings.INSTANCE.hostOverride = "10.0.0.5"
    // cachedHost keeps the value from the first lookup even after the override changes.
    assertEquals("localhost:8081", DevServerHelper.cachedHost)
    assertEquals("10.0.0.5:8081", DevServerHelper(context).serverHost)
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("debug_http_host", "dev:9000").commit()
    // The debug_http_host preference wins over the override and is used as stored, with its own
    // port.
    assertEquals("dev:9000", DevServerHelper(context).serverHost)
    // Resets the shared override for code that runs later.
    DevSupportSettings.INSTANCE.hostOverride = ""
    // Joins as prefix, first number, separator, second number: "adb reverse tcp:" + 8081 + " tcp:"
    // + 8081.
    assertEquals("adb reverse tcp:8081 tcp:8081", TagFormatter.format("adb reverse tcp:", 8081, 8081, " tcp:"))
    assertTrue(StringChecks.contains("Generic_X86", "generic", true))
    // Even ignoring case, "google/sdk" does not start with the longer "Google/SDK_gphone", so the
    // result is false.
    assertFalse(StringSearch.startsWith("google/sdk", "Google/SDK_gphone", true))
  }

  @Test
  fun featureSurvivesParcelRoundTrip() {
    val parcel = Parcel.obtain()
    Feature(7, "SYNC", 2).writeToParcel(parcel, 0)
    // Two features are written back to back and must be read in the same order.
    Feature().writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    assertEquals(Feature(7, "SYNC", 2), Feature.CREATOR.createFromParcel(parcel))
    val telemetry = Feature.CREATOR.createFromParcel(parcel)
    assertEquals(Feature(), telemetry)
    // A default Feature is CLIENT_TELEMETRY at version 1.
    assertEquals("Feature{name=CLIENT_TELEMETRY, version=1}", telemetry.toString())
    // With -1 as the first value, getVersion returns the third value, 3.
    assertEquals(3L, Feature(-1, "OLD", 3).getVersion())
    parcel.setDataPosition(0)
    // The parcel's start is overwritten with a single int, which createFromParcel must reject with
    // BadParcelableException.
    parcel.writeInt(1)
    parcel.setDataPosition(0)
    assertTrue(runCatching { Feature.CREATOR.createFromParcel(parcel) }.exceptionOrNull() is android.os.BadParcelableException)
    parcel.recycle()
  }

  @Test
  fun keysProvidersAndStateContainers() {
    assertEquals(PairKey("ns", "a"), PairKey("ns", "a"))
    assertNotEquals(PairKey("ns", "a"), PairKey("ns", "b"))
    assertEquals("ns:a", PairKey("ns", "a").identifier)
    // Equal keys hash equally, so PairKey works as a map key.
    assertEquals(PairKey("ns", "a").hashCode(), PairKey("ns", "a").hashCode())
    val provider: Provider<*> = InjectedProvider { "value" }
    assertEquals("value", provider.get())
    assertEquals("made", ResultProducer { "made" }.produce(object : ProductionContext {}))
    assertTrue(LinkedStateMap() is StateContainer)
    assertEquals("boom", (object : AbstractRuntimeException("boom") {}).message)
  }

  @Test
  fun scrollFeedbackFollowsPlatform() {
    StartRunner.launch()
    val context = RuntimeEnvironment.getApplication()
    // On the default API level the platform scroll feedback is chosen.
    assertTrue(ScrollViewHelper(NestedScrollView(context)).implementation is PlatformScrollFeedback)
  }

  @Test
  @Config(sdk = [30])
  fun scrollFeedbackFallsBackBelowApi35() {
    StartRunner.launch()
    val context = RuntimeEnvironment.getApplication()
    // On API 30 the fallback is chosen instead.
    assertTrue(ScrollViewHelper(NestedScrollView(context)).implementation is FallbackScrollFeedback)
  }

  @Test
  fun loaderCachesImmediateAndResumedLoads() {
    val loader = AsyncLoader()
    val immediate = object : LoadTarget {
      override fun getKey() = "now"
      override fun load(continuation: ContinuationHandle) = "ready"
    }
    // An immediate result is returned at once and cached under the target's key.
    assertEquals("ready", AsyncLoader.load(loader, immediate, null))
    var pending: ContinuationHandle? = null
    val later = object : LoadTarget {
      override fun getKey() = "later"
      // Returning SUSPENDED and keeping the handle makes the load finish later.
      override fun load(continuation: ContinuationHandle): Any { pending = continuation; return AsyncLoader.SUSPENDED }
    }
    val received = mutableListOf<Any?>()
    // A suspended load returns the SUSPENDED marker; the caller's handle receives the value when
    // resume is called.
    assertSame(AsyncLoader.SUSPENDED, AsyncLoader.load(loader, later, ContinuationHandle { received += it }))
    pending!!.resume("done")
    assertEquals(listOf("done"), received)
    // Both the immediate and the resumed value are cached under their keys.
    assertEquals(mapOf("now" to "ready", "later" to "done"), loader.cache)
    // Once cached, a load returns the value directly, even with a null continuation.
    assertEquals("done", AsyncLoader.load(loader, later, null))
  }

  @Test
  fun typeAliasExpandsThroughAliases() {
    val base = object : TypeConstructorNode {
      override fun getDescriptor() = ClassifierNode("Base")
      override fun getSupertypes() = listOf("Any")
      override fun isDenotable() = true
      override fun getExpandedType(): TypeNode? = null
      override fun getParameters() = emptyList<Any>()
    }
    val baseType = TypeNode(base)
    val inner = TypeAliasNode("Inner", baseType)
    // Outer aliases a type built on Inner's constructor, so expansion must follow two aliases.
    val outer = TypeAliasNode("Outer", TypeNode(TypeAliasTypeConstructor(inner)))
    val constructor = TypeAliasTypeConstructor(outer)
    // Expansion ends at the very TypeNode instance given to Inner.
    assertSame(baseType, constructor.expandedType)
    assertEquals(listOf("Any"), constructor.supertypes.toList())
    assertEquals("[typealias Outer]", constructor.toString())
    // parameters stays unset until typeConstructorParameters is assigned, and reading it first
    // throws.
    assertTrue(runCatching { constructor.parameters }.exceptionOrNull() is UninitializedPropertyAccessException)
    outer.typeConstructorParameters = listOf("T")
    assertEquals(listOf("T"), constructor.parameters)
  }

  @Test
  fun insetsControllerShowsAndHidesOnTheRunningApi() {
    val activity = StartRunner.launch().get()
    val edit = EditText(activity)
    activity.rootView.addView(edit)
    val compat = WindowInsetsControllerCompat(activity.window, edit)
    // The API 35 implementation is chosen, and the cast below shows it is also an
    // InsetsControllerImplApi30 holding the window.
    assertTrue(compat.impl is InsetsControllerImplApi35)
    assertSame(activity.window, (compat.impl as InsetsControllerImplApi30).window)
    compat.impl.hide(WindowInsetsCompat.Type.statusBars())
    compat.impl.show(WindowInsetsCompat.Type.ime())
    val imm = activity.getSystemService(android.view.inputmethod.InputMethodManager::class.java)
    // Showing the IME through the controller makes the soft input visible in the shadow input
    // method manager.
    assertTrue(shadowOf(imm).isSoftInputVisible)
    val insets = WindowInsetsBuilders.newBuilder(WindowInsets.Builder().build())
    WindowInsetsBuilders.setSystemWindowInsets(insets, Insets.of(1, 2, 3, 4))
    // Values set through the builder come back through the deprecated getter on the built insets.
    @Suppress("DEPRECATION") assertEquals(Insets.of(1, 2, 3, 4), insets.build().systemWindowInsets)
  }

  @Test
  fun workTimerStopsOnlyKnownTimers() {
    val manager = WorkTimerManager(object : DelayScheduler {})
    val id = WorkIdentifier("spec", 0)
    manager.timers[id] = "timer"
    manager.listeners[id] = "listener"
    manager.listeners[WorkIdentifier("other", 0)] = "listener"
    // An identifier with no timer leaves both listener entries in place.
    manager.stopTimer(WorkIdentifier("other", 0))
    assertEquals(2, manager.listeners.size)
    // A known identifier loses both its timer and its listener.
    manager.stopTimer(WorkIdentifier("spec", 0))
    assertNull(manager.listeners[id])
    assertTrue(manager.timers.isEmpty())
    // This tag is 23 characters long, the log-tag limit on older Android releases.
    assertEquals("WM-WorkForegroundRunnab", WorkForegroundConstants.TAG)
    assertEquals("WM-WorkTimer", WorkTimerManager.TAG)
  }
}
