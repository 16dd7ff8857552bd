/*
 * Launches the app through StartRunner and checks what start-up leaves in place, how the activity
 * rewrites shared intents, and how back behaves on the default level and on API 30. It also checks
 * that the file picker takes a chooser and is cancelled on destroy, and that StartRunner.run turns
 * a steps file into the expected output lines. Each test launches its own activity and checks only
 * that activity's state.
 */
package com.veltelor.pasao

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.veltelor.bridge.ElmsFilePickerModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import unnamed.ApplicationLifecycleCache
import unnamed.FontRegistry
import unnamed.ReleaseChannel
import unnamed.ReleaseChannelHolder
import unnamed.ReleaseWindowHelper
import unnamed.StableFeatureFlags
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class StartTest {
  @Test
  fun applicationAndActivityStartThroughTheRealClasses() {
    val activity = StartRunner.launch().get()
    assertEquals(ReleaseChannel.STABLE, ReleaseChannelHolder.channel)
    assertTrue(ReactNativeFeatureFlagsCxxInterop.provider is StableFeatureFlags)
    assertNotNull(FontRegistry.getTypeface("Inter"))
    // Start-up is expected to register exactly one application lifecycle listener.
    assertEquals(1, ApplicationLifecycleCache.listeners!!.size)
    assertNotNull(activity.getSystemService(android.app.NotificationManager::class.java)
      .getNotificationChannel("expo_notifications_default"))
    // The registry is expected to hold 13 modules.
    assertEquals(13, activity.reactHost.appContext.registry.moduleNames.size)
    // keepOnScreen is checked only after tasks posted during start-up have run.
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(ReleaseWindowHelper.keepOnScreen)
    // Passes as long as the application handles a configuration change without throwing.
    activity.application.onConfigurationChanged(Configuration())
  }

  @Test
  fun shareBecomesViewOfItsStreamAndPlainTextStaysSend() {
    val controller = StartRunner.launch()
    val stream = Uri.parse("content://com.veltelor.pasao.fileprovider/files/a.png")
    // A SEND carrying a stream is rewritten to VIEW, with the stream as data and the type kept.
    controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, stream).setType("image/png"))
    assertEquals(Intent.ACTION_VIEW, controller.get().intent.action)
    assertEquals(stream, controller.get().intent.data)
    assertEquals("image/png", controller.get().intent.type)
    // A text-only SEND has no stream to view, so the action stays SEND.
    controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hi").setType("text/plain"))
    assertEquals(Intent.ACTION_SEND, controller.get().intent.action)
  }

  @Test
  fun backFinishesOnCurrentApis() {
    val activity = StartRunner.launch().get()
    @Suppress("DEPRECATION") activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  @Config(sdk = [30])
  fun backMovesTheTaskBackOnApi30() {
    val activity = StartRunner.launch().get()
    @Suppress("DEPRECATION") activity.onBackPressed()
    // On API 30, back leaves the activity unfinished, unlike on the default level.
    assertFalse(activity.isFinishing)
  }

  @Test
  fun pickerTakesTheChooserAndDestroyCancelsIt() {
    val controller = StartRunner.launch()
    val activity = controller.get()
    val events = mutableListOf<String>()
    activity.reactHost.appContext.registry.addListener { _, event, _ -> events += event }
    val results = mutableListOf<Int>()
    activity.reactHost.activityEventListeners += object : com.facebook.react.ActivityEventListener {
      override fun onNewIntent(intent: Intent) = Unit
      override fun onActivityResult(activity: android.app.Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        results += resultCode
      }
    }
    StartRunner.call(activity, "ElmsFilePickerModule", "setEnabled", true)
    val chooser = Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"), null)
    // With the picker enabled, starting the chooser emits onFilePicker and records no activity
    // started for a result.
    activity.startActivityForResult(chooser, 1, null)
    assertEquals(listOf("onFilePicker"), events)
    assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    // Destroy must answer the pending request: the listener receives one RESULT_CANCELED and the
    // pending request is cleared.
    controller.pause().stop().destroy()
    assertEquals(listOf(android.app.Activity.RESULT_CANCELED), results)
    assertEquals(null, ElmsFilePickerModule.pending)
  }

  @Test
  fun startRunnerPerformsStepsFile() {
    val steps = File.createTempFile("steps", ".json").apply {
      // Three readings of 30 on the third axis, 100 ms apart, are expected to give exactly one
      // onShake event.
      writeText("""[{"module":"VelteLorLiquidGlass","function":"getApiLevel","args":[]},
        {"intent":{"action":"android.intent.action.SEND","stream":"content://x/y","type":"text/plain"}},
        {"module":"Nope","function":"x"},
        {"view":"LiquidGlassBackdropView","props":{"blurRadius":"wide"}},
        {"module":"ShakeModule","function":"setEnabled","args":[true]},
        {"sensor":[[0,0,30],[0,0,30],[0,0,30]],"everyMs":100},
        {"module":"CodeIntentModule","function":"openJavaFile","args":[{"packageName":"org.editor","uri":"content://x/A.java"}]}]""")
    }
    val lines = mutableListOf<String>()
    StartRunner.run(steps) { lines += it }
    assertTrue(lines.toString(), lines.contains("VelteLorLiquidGlass.getApiLevel -> 35"))
    assertTrue(lines.toString(), lines.contains("activity intent android.intent.action.VIEW data=content://x/y type=text/plain"))
    assertTrue(lines.toString(), lines.any { it.startsWith("Nope.x error ERR_MODULE_NOT_FOUND") })
    // A string where blurRadius expects a number is refused as a cast error while the props are
    // applied.
    assertTrue(lines.toString(), lines.any { it.startsWith("view LiquidGlassBackdropView error ERR_ARGUMENT_CAST") })
    assertEquals(lines.toString(), 1, lines.count { it == "event ShakeModule.onShake {}" })
    assertTrue(lines.toString(), lines.any { it.startsWith("started android.intent.action.VIEW data=content://x/A.java") && it.endsWith("package=org.editor") })
  }
}
