/*
 * The start: runs the app under Robolectric, its host here. MainApplication starts from the
 * manifest, MainActivity is launched through its lifecycle, and then this runner does the
 * JavaScript side's part: it reads the JSON steps file named on the command line and performs
 * each step through the real classes, printing each result, event or error code.
 */
package com.veltelor.pasao

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.facebook.react.ActivityEventListener
import androidx.core.content.FileProvider
import com.facebook.soloader.SoLoader
import expo.modules.kotlin.PromiseImpl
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
import java.io.File

object StartRunner {
  @JvmStatic
  fun main(args: Array<String>) {
    System.setProperty("steps", File(args.firstOrNull() ?: "steps.json").absolutePath)
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
  }

  fun json(value: Any?): String = JSONObject.wrap(value)?.toString() ?: "null"

  fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }

  /** Idles the main looper until the promise settles, letting background threads finish. */
  fun await(promise: PromiseImpl) {
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      if (promise.settled) return
      Thread.sleep(10)
    }
  }

  /**
   * Launches MainActivity. The application is created lazily, after SoLoader is told that this
   * host has no native libraries to unpack (as a device would give them).
   */
  fun launch(): ActivityController<MainActivity> {
    SoLoader.setInTestMode()
    // A new process starts with no FileProvider roots cached from an earlier run's directories.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /** Calls a module function through the app's registry and waits for its promise. */
  fun call(activity: Activity, module: String, function: String, vararg args: Any?): PromiseImpl =
    (activity.application as MainApplication).reactHost.appContext.registry.call(module, function, args.toList())
      .also(::await)

  /** Runs the steps in [file] against the launched activity, printing each outcome. */
  fun run(file: File, out: (String) -> Unit = ::println) {
    val controller = launch()
    val activity = controller.get()
    val host = (activity.application as MainApplication).reactHost
    val registry = host.appContext.registry
    out("started: modules ${registry.moduleNames.sorted()}")
    registry.addListener { module, event, body -> out("event $module.$event ${json(body)}") }
    host.activityEventListeners += object : ActivityEventListener {
      override fun onNewIntent(intent: Intent) = out("intent ${intent.action} data=${intent.data} type=${intent.type}")
      override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        out("activity result $requestCode $resultCode ${data?.data ?: data?.clipData?.getItemAt(0)?.uri}")
    }
    // {files} and {cache} in the steps stand for the app's own directories on this host.
    val text = file.readText().replace("{files}", activity.filesDir.path).replace("{cache}", activity.cacheDir.path)
    val steps = plain(JSONArray(text)) as List<*>
    for (step in steps.map { it as Map<*, *> }) {
      when {
        "module" in step -> {
          val name = "${step["module"]}.${step["function"]}"
          val promise = registry.call(step["module"] as String, step["function"] as String, step["args"] as List<*>? ?: emptyList<Any?>())
          await(promise)
          val error = promise.error
          out(if (!promise.settled) "$name pending" else if (error != null) "$name error ${error.code}: ${error.message}" else "$name -> ${json(promise.value)}")
        }
        "view" in step -> {
          val name = step["view"] as String
          val view = registry.createView(name, activity)
          activity.rootView.addView(view)
          registry.updateProps(name, view, step["props"] as Map<String, Any?>? ?: emptyMap())
          shadowOf(Looper.getMainLooper()).idle()
          out("view $name tag=${view.id} props=${json(step["props"])}")
        }
        "intent" in step -> {
          val spec = step["intent"] as Map<*, *>
          val intent = Intent(spec["action"] as String?)
          (spec["stream"] as String?)?.let { intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it)) }
          intent.type = spec["type"] as String?
          controller.newIntent(intent)
          out("activity intent ${activity.intent.action} data=${activity.intent.data} type=${activity.intent.type}")
        }
        "pick" in step -> {
          val spec = step["pick"] as Map<*, *>
          val content = Intent(Intent.ACTION_GET_CONTENT).setType(spec["type"] as String? ?: "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, spec["multiple"] == true)
          activity.startActivityForResult(Intent.createChooser(content, null), 1, null)
          shadowOf(Looper.getMainLooper()).idle()
          out("pick started: ${shadowOf(activity).nextStartedActivityForResult?.intent?.action ?: "intercepted"}")
        }
        step["back"] == true -> {
          @Suppress("DEPRECATION") activity.onBackPressed()
          shadowOf(Looper.getMainLooper()).idle()
          out("back: finishing=${activity.isFinishing}")
        }
        else -> out("unknown step ${json(step)}")
      }
    }
  }
}

/** The Robolectric-hosted run that StartRunner.main starts; not part of the test suite. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class StartRun {
  @Test
  fun run() = StartRunner.run(File(System.getProperty("steps")))
}
