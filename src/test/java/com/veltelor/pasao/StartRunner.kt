/*
 * The start: runs the app under Robolectric, its host here. MainApplication starts from the
 * manifest, MainActivity is launched through its lifecycle, and then this runner does the
 * JavaScript side's part: it reads the JSON steps file named on the command line and performs
 * each step through the real classes, printing each result, event or error code.
 */
package com.veltelor.pasao

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import com.facebook.react.ActivityEventListener
import androidx.core.content.FileProvider
import com.facebook.soloader.SoLoader
import expo.modules.kotlin.PromiseImpl
import expo.modules.kotlin.exception.CodedException
import host.HostPackageManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import unnamed.vp3
import java.io.File
import java.time.Duration

/**
 * Shared by main, StartRun and the tests. launch builds the activity, call and run drive the
 * registry, and settle and await pump the main looper between steps.
 */
object StartRunner {
  @JvmStatic
  fun main(args: Array<String>) {
    // The path travels in a system property because JUnitCore creates StartRun through its
    // no-argument constructor. With no argument, steps.json in the working directory is used, made
    // absolute.
    System.setProperty("steps", File(args.firstOrNull() ?: "steps.json").absolutePath)
    // Running through JUnitCore lets RobolectricTestRunner set up the Android environment before
    // StartRun.run executes.
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // The exit status is 0 only when the run passed; otherwise each failure's stack trace has
    // already gone to stderr.
    System.exit(if (result.wasSuccessful()) 0 else 1)
  }

  /**
   * JSONObject.wrap turns maps, collections and primitives into JSON values; for an object it
   * cannot convert it returns null, which prints as null.
   */
  fun json(value: Any?): String = JSONObject.wrap(value)?.toString() ?: "null"

  /**
   * Converts a parsed org.json tree into Kotlin maps and lists, recursively, so that steps can be
   * read with plain casts and == true checks. For example, [{"a":null}] becomes listOf(mapOf("a"
   * to null)).
   */
  fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    // JSONObject.NULL is a sentinel object matched by equality; it becomes a real null here.
    JSONObject.NULL -> null
    else -> value
  }

  /**
   * Runs the main looper until [done], letting background threads finish and the host's clock
   * move on a few milliseconds a round, as on a device.
   */
  fun settle(rounds: Int = 500, done: () -> Boolean) {
    // At most 500 rounds of 10 ms looper time plus 10 ms of real sleep, so about 5 s each. It
    // returns quietly when the rounds run out, so callers must check the outcome themselves.
    repeat(rounds) {
      // Advances the paused main looper's clock by 10 ms and runs every task that has come due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      // done is checked only after idling, so work posted to the main looper counts in the same
      // round.
      if (done()) return
      // Real time lets background threads finish and post their results before the next idle.
      Thread.sleep(10)
    }
  }

  /**
   * If the promise never settles, this returns after all rounds with the promise still pending;
   * run reports that case as pending.
   */
  fun await(promise: PromiseImpl) = settle { promise.settled }

  /**
   * Launches MainActivity. The application is created lazily, after SoLoader is told that this
   * host has no native libraries to unpack (as a device would give them).
   */
  fun launch(): ActivityController<MainActivity> {
    // This must come before the application is created, because building the activity creates it
    // lazily.
    SoLoader.setInTestMode()
    // A new process starts with no FileProvider roots cached from an earlier run's directories.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // setup() drives the activity through create, start, post-create, resume and visible before
    // the host additions below.
    return Robolectric.buildActivity(MainActivity::class.java).setup().also {
      // The host has an accelerometer, and a settings app with the install-permission screen.
      val app = it.get().application
      // Added after setup, so only code that looks up the sensor after launch finds the
      // accelerometer.
      shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
      val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
      // Makes a query for this intent, with this package Uri, resolve to a settings activity.
      shadowOf(app.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "com.android.settings.Settings" }
      })
    }
  }

  /** Calls a module function through the app's registry and waits for its promise. */
  fun call(activity: Activity, module: String, function: String, vararg args: Any?): PromiseImpl =
    (activity.application as MainApplication).reactHost.appContext.registry.call(module, function, args.toList())
      .also(::await)

  /** Runs the steps in [file] against the launched activity, printing each outcome. */
  fun run(file: File, out: (String) -> Unit = ::println) {
    val controller = launch()
    val activity = controller.get()
    val app = activity.application
    val host = (app as MainApplication).reactHost
    val registry = host.appContext.registry
    // Module names are sorted so the first line of output does not depend on registration order.
    out("started: modules ${registry.moduleNames.sorted()}")
    var events = 0
    // events counts every module event; the keyboard step compares against it to wait for a new
    // one.
    registry.addListener { module, event, body -> events++; out("event $module.$event ${json(body)}") }
    host.activityEventListeners += object : ActivityEventListener {
      override fun onNewIntent(intent: Intent) = out("intent ${intent.action} data=${intent.data} type=${intent.type}")
      override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        out("activity result $requestCode $resultCode ${data?.data ?: data?.clipData?.getItemAt(0)?.uri}")
    }
    // Holds the activity most recently started for a result. It is updated after each step and
    // answered by a later result step.
    var forResult: IntentForResult? = null
    // {files} and {cache} in the steps stand for the app's own directories on this host.
    val text = file.readText().replace("{files}", activity.filesDir.path).replace("{cache}", activity.cacheDir.path)
    // The top level must be a JSON array, and each element a JSON object.
    val steps = plain(JSONArray(text)) as List<*>
    // Each when branch is tried in order and only the first matching key runs, so a step with both
    // module and view keys is run only as a module call.
    for (step in steps.map { it as Map<*, *> }) {
      when {
        "module" in step -> {
          val name = "${step["module"]}.${step["function"]}"
          // args may be absent or null; either way the function is called with no arguments.
          val promise = registry.call(step["module"] as String, step["function"] as String, step["args"] as List<*>? ?: emptyList<Any?>())
          await(promise)
          val error = promise.error
          // One of three lines: pending when await gave up, error with code and message, or the
          // value as JSON, for example "VelteLorLiquidGlass.getApiLevel -> 35".
          out(if (!promise.settled) "$name pending" else if (error != null) "$name error ${error.code}: ${error.message}" else "$name -> ${json(promise.value)}")
        }
        "view" in step -> {
          val name = step["view"] as String
          try {
            // The view is created, attached to the root and only then given props. Exceptions
            // other than CodedException are not caught and fail the run.
            val view = registry.createView(name, activity)
            activity.rootView.addView(view)
            registry.updateProps(name, view, step["props"] as Map<String, Any?>? ?: emptyMap())
            shadowOf(Looper.getMainLooper()).idle()
            // tag is the view's id, as JavaScript would refer to it.
            out("view $name tag=${view.id} props=${json(step["props"])}")
          } catch (e: CodedException) {
            out("view $name error ${e.code}: ${e.message}")
          }
        }
        "intent" in step -> {
          val spec = step["intent"] as Map<*, *>
          // action and type may be null, and the stream extra is added only when given.
          val intent = Intent(spec["action"] as String?)
          (spec["stream"] as String?)?.let { intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it)) }
          intent.type = spec["type"] as String?
          controller.newIntent(intent)
          // Printed from activity.intent, what the activity kept after handling the new intent.
          // This can differ from what was sent: StartTest expects a SEND with a stream to print as
          // VIEW with the stream as data.
          out("activity intent ${activity.intent.action} data=${activity.intent.data} type=${activity.intent.type}")
        }
        "pick" in step -> {
          val spec = step["pick"] as Map<*, *>
          val content = Intent(Intent.ACTION_GET_CONTENT).setType(spec["type"] as String? ?: "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, spec["multiple"] == true)
          // Wrapped in a chooser with request code 1, the form the picker module intercepts.
          activity.startActivityForResult(Intent.createChooser(content, null), 1, null)
          shadowOf(Looper.getMainLooper()).idle()
          // Peeking does not consume the started activity, so the loop after the step still prints
          // it when the launch was not intercepted.
          out(if (shadowOf(app).peekNextStartedActivity() == null) "pick intercepted" else "pick not intercepted")
        }
        "result" in step -> {
          // The activity last started for a result (the system picker, say) answers.
          val spec = step["result"] as Map<*, *>
          val request = forResult
          if (request == null) out("result: nothing was started for a result") else {
            // A result Intent is sent only when a uri is given; code is required and must be a
            // number.
            val data = (spec["uri"] as String?)?.let { Intent().setData(Uri.parse(it)) }
            // Answers with the recorded request code. forResult is not cleared, so a later result
            // step answers the same request again.
            shadowOf(activity).callOnActivityResult(request.requestCode, (spec["code"] as Number).toInt(), data)
            shadowOf(Looper.getMainLooper()).idle()
          }
        }
        step["back"] == true -> {
          // StartTest expects back to finish the activity on the default API level but not on API
          // 30.
          @Suppress("DEPRECATION") activity.onBackPressed()
          shadowOf(Looper.getMainLooper()).idle()
          out("back: finishing=${activity.isFinishing}")
        }
        "file" in step -> {
          // A file that another app or library leaves on the host.
          val target = File(step["file"] as String).apply { parentFile?.mkdirs(); writeText(step["text"] as String? ?: "") }
          out("file ${target.path} ${target.length()} bytes")
        }
        "sensor" in step -> {
          val sensors = app.getSystemService(SensorManager::class.java)
          val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
          // A device's clock is well past boot.
          if (android.os.SystemClock.elapsedRealtime() < BOOTED_MS) ShadowSystemClock.advanceBy(Duration.ofMillis(BOOTED_MS))
          val readings = step["sensor"] as List<*>
          for (reading in readings) {
            // Each reading is a list of numbers, passed as floats in the order given.
            val values = (reading as List<*>).map { (it as Number).toFloat() }.toFloatArray()
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build())
            // Readings are spaced by everyMs of looper time, 100 ms by default; three readings
            // therefore span 300 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((step["everyMs"] as Number? ?: 100).toLong()))
          }
          out("sensor: ${readings.size} readings")
        }
        "lifecycle" in step -> {
          // Values other than pause and resume change nothing but are still printed.
          when (step["lifecycle"]) {
            "pause" -> controller.pause()
            "resume" -> controller.resume()
          }
          shadowOf(Looper.getMainLooper()).idle()
          out("lifecycle ${step["lifecycle"]}")
        }
        "setting" in step -> {
          val spec = step["setting"] as Map<*, *>
          val name = spec["name"] as String
          // The value is stored as its string form, or null when absent. Idling then lets content
          // observers, such as the registry's navigation_mode observer, run.
          Settings.Secure.putString(app.contentResolver, name, spec["value"]?.toString())
          shadowOf(Looper.getMainLooper()).idle()
          out("setting $name=${spec["value"]}")
        }
        "input" in step -> {
          // Stands for React Native's TextInput.
          val input = EditText(activity).apply { id = (step["input"] as Number).toInt() }
          activity.rootView.addView(input)
          shadowOf(Looper.getMainLooper()).idle()
          out("input ${input.id}")
        }
        "keyboard" in step -> {
          val spec = step["keyboard"] as Map<*, *>
          val view = activity.findViewById<android.view.View>((spec["view"] as Number).toInt())
          val clip = ClipData(ClipDescription("keyboard image", arrayOf(spec["type"] as String? ?: "image/*")), ClipData.Item(Uri.parse(spec["uri"] as String)))
          val before = events
          val rest = ViewCompat.performReceiveContent(view, ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD).build())
          // Waits up to 100 rounds for at least one new module event; the step does not fail if
          // none arrives.
          settle(rounds = 100) { events > before }
          // performReceiveContent returns what was not consumed, so null means a receiver took all
          // of the content.
          out("keyboard: committed, ${if (rest == null) "taken" else "left to the view"}")
        }
        "push" in step -> {
          val extras = step["push"] as Map<*, *>
          val query = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
          // Finds the app's own messaging service by its intent filter; first() throws if the app
          // declares none.
          val service = app.packageManager.queryIntentServices(query, 0).first().serviceInfo.name
          val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
          // Every extra is sent as a string, or null for a JSON null.
          extras.forEach { (key, value) -> intent.putExtra(key as String, value?.toString()) }
          val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
          // A snapshot taken before the service runs, so only notifications posted by this push
          // are reported.
          val before = notifications.allNotifications.toSet()
          @Suppress("UNCHECKED_CAST")
          Robolectric.buildService(Class.forName(service) as Class<Service>, intent).create().startCommand(0, 1)
          val shown = notifications.allNotifications.filter { it !in before }
          out("push: ${shown.size} shown ${shown.map { it.extras.getString(Notification.EXTRA_TITLE) }}")
        }
        "pdfView" in step -> {
          // The PDF viewer as the app's JavaScript shows it: a container whose first child is the page list.
          val container = FrameLayout(activity).apply { id = android.view.View.generateViewId() }
          // The page list fills the container and is loaded from the step's file before it is
          // attached.
          container.addView(vp3(activity).apply { load(File(step["pdfView"] as String)) },
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
          activity.rootView.addView(container)
          shadowOf(Looper.getMainLooper()).idle()
          out("pdfView tag=${container.id}")
        }
        "installedSigner" in step -> {
          // Edits the package info Robolectric returns for this app, so later signature checks see
          // the signer read from the file.
          val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
          info.signingInfo = HostPackageManager.signingInfo(File(step["installedSigner"] as String))
          out("installed signer: ${info.signingInfo!!.apkContentsSigners.size} certificate(s)")
        }
        "installPermission" in step -> {
          // Only a JSON true grants the permission.
          shadowOf(app.packageManager).setCanRequestPackageInstalls(step["installPermission"] == true)
          out("install permission ${step["installPermission"]}")
        }
        else -> out("unknown step ${json(step)}")
      }
      // Each activity that the app started during the step.
      shadowOf(activity).nextStartedActivityForResult?.let { forResult = it }
      while (true) {
        // Drains every activity started during the step, so none carries over into the next step's
        // output.
        val started = shadowOf(app).nextStartedActivity ?: break
        out("started ${started.action} data=${started.data} type=${started.type} package=${started.`package`}")
      }
    }
  }

  /**
   * One minute, in milliseconds.
   */
  private const val BOOTED_MS = 60_000L
}

/** The Robolectric-hosted run that StartRunner.main starts; not part of the test suite. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class StartRun {
  @Test
  fun run() = StartRunner.run(File(System.getProperty("steps")))
}
