/*
 * Checks the rules the app's module registry applies to every call, using a freshly launched
 * MainActivity and the error codes its promises and thrown exceptions carry. Argument conversion,
 * argument count, unknown functions and modules, view props and view names each get their own
 * code. A second test checks that adding and removing a registry listener starts and stops a
 * content observer on the navigation_mode secure setting, and that destroying the host switches
 * the file picker off again.
 */
package com.veltelor.bridge

import android.database.ContentObserver
import android.provider.Settings
import com.veltelor.pasao.MainActivity
import com.veltelor.pasao.StartRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The dispatch rules that every module job rests on, through the app's own registry. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class RegistryRulesTest {
  /**
   * Reassigned before each test, so no test sees another test's activity or registry.
   */
  private lateinit var activity: MainActivity

  @Before
  fun start() {
    // launch runs the full create-to-resume lifecycle and then adds the host's accelerometer and
    // install-permission settings entry.
    activity = StartRunner.launch().get()
  }

  /**
   * StartRunner.call waits for the promise first. The result is the error code of the settled
   * promise, or null when the promise carries no error.
   */
  private fun code(module: String, function: String, vararg args: Any?) =
    StartRunner.call(activity, module, function, *args).error?.code

  @Test
  fun argumentsAreConvertedOrRefusedWithCodes() {
    val root = "${activity.filesDir}/VelteLor"
    // A whole-valued Double such as 2.0 is accepted for the numeric argument, but 2.5 on the next
    // line is refused, so fractional values are not truncated.
    assertEquals(null, code("ManagedFileModule", "listTrees", listOf(root), 2.0))
    assertEquals("ERR_ARGUMENT_CAST", code("ManagedFileModule", "listTrees", listOf(root), 2.5))
    // A list holding a number where paths are expected is refused as a cast, not as a count error.
    assertEquals("ERR_ARGUMENT_CAST", code("ManagedFileModule", "listTrees", listOf(1), 2))
    assertEquals("ERR_ARGUMENT_CAST", code("ManagedFileModule", "ensureDirectory", null))
    // Fields inside a map argument are checked too: a number where a string is expected fails the
    // whole call.
    assertEquals("ERR_ARGUMENT_CAST", code("CodeIntentModule", "openJavaFile", mapOf("packageName" to 5)))
    // Both one argument too many and one too few give the count error rather than a cast error.
    assertEquals("ERR_INVALID_ARGS_NUMBER", code("ManagedFileModule", "ensureDirectory", root, root))
    assertEquals("ERR_INVALID_ARGS_NUMBER", code("ManagedFileModule", "writeUtf8File", root))
    assertNull(code("FlowElmsNotificationAccount", "setPushRecipient", null))
    // An unknown function on a known module and an unknown module get different codes.
    assertEquals("ERR_FUNCTION_NOT_FOUND", code("ManagedFileModule", "deleteEverything"))
    assertEquals("ERR_MODULE_NOT_FOUND", code("NoSuchModule", "x"))
  }

  @Test
  fun listenersStartAndStopObserversAndDestroyRunsHooks() {
    val registry = activity.reactHost.appContext.registry
    // A lambda, because the observer list must be read fresh after each add and remove.
    val observers = { shadowOf(activity.contentResolver).getContentObservers(Settings.Secure.getUriFor("navigation_mode")) }
    assertTrue(observers().isEmpty())
    val listener: (String, String, Map<String, Any?>?) -> Unit = { _, _, _ -> }
    // Registering the single listener is expected to register exactly one observer, and removing
    // it leaves none.
    registry.addListener(listener)
    assertEquals(1, observers().size)
    registry.removeListener(listener)
    assertTrue(observers().isEmpty())
    // The picker is enabled first, so the false result below shows that destroy turned it off.
    StartRunner.call(activity, "ElmsFilePickerModule", "setEnabled", true)
    activity.reactHost.destroy()
    // After destroy, a GET_CONTENT chooser with request code 1 is not intercepted.
    assertEquals(false, ElmsFilePickerModule.intercept(activity,
      android.content.Intent.createChooser(android.content.Intent(android.content.Intent.ACTION_GET_CONTENT), null), 1) { _, _ -> })
  }

  @Test
  fun viewPropsAreSetByNameOnly() {
    val registry = activity.reactHost.appContext.registry
    val view = registry.createView("LiquidGlassSourceView", activity)
    // Created views get ids of at least 1000.
    assertTrue(view.id >= 1000)
    // updateProps throws rather than returning an error; a prop name the view does not declare
    // gives ERR_PROP_NOT_FOUND.
    val error = runCatching { registry.updateProps("LiquidGlassSourceView", view, mapOf("blurRadius" to 1)) }.exceptionOrNull()
    assertEquals("ERR_PROP_NOT_FOUND", (error as expo.modules.kotlin.exception.CodedException).code)
    // An unregistered view name fails in createView itself, before any props are applied.
    val missing = runCatching { registry.createView("NoView", activity) }.exceptionOrNull()
    assertEquals("ERR_VIEW_NOT_FOUND", (missing as expo.modules.kotlin.exception.CodedException).code)
  }
}
