/*
 * Stand-in for the Expo modules runtime (expo-modules-core): the AppContext that modules reach,
 * Promise, and the one ModuleRegistry that holds every module's definition. A caller (the host)
 * calls any function by module and function name with JavaScript-like arguments and gets its
 * converted result, its promise's value or its coded error; sent events reach the listeners the
 * host adds; views are created and their props set by name.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.ReturnType
import java.util.concurrent.CopyOnWriteArrayList

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

/** Settles once: the first resolve or reject wins. */
class PromiseImpl : Promise {
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var error: CodedException? = null
    private set

  @Synchronized override fun resolve(value: Any?) {
    if (settled) return
    this.value = ReturnType(null).convert(value)
    settled = true
  }

  @Synchronized override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    error = CodedException(code, message, cause)
    settled = true
  }
}

class AppContext(context: Context) {
  val registry = ModuleRegistry(this)
  val reactContext: Context? = context
  var currentActivity: Activity? = null

  inline fun <reified T : View> findView(viewTag: Int): T? =
    currentActivity?.window?.decorView?.findViewById<View>(viewTag) as? T
}

typealias EventListener = (module: String, event: String, body: Map<String, Any?>?) -> Unit

class ModuleRegistry(private val appContext: AppContext) {
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val listeners = CopyOnWriteArrayList<EventListener>()
  private var nextViewTag = 1000

  val moduleNames: Set<String> get() = modules.keys

  fun register(module: Module) {
    module.appContext = appContext
    val definition = module.definition()
    modules[definition.name] = module to definition
    definition.hooks[ModuleDefinitionBuilder.ON_CREATE]?.forEach { it() }
  }

  fun definition(name: String): ModuleDefinitionData? = modules[name]?.second

  /** Runs the hooks registered under [key] (see ModuleDefinitionBuilder) in every module. */
  fun dispatch(key: String) {
    modules.values.forEach { (_, definition) -> definition.hooks[key]?.forEach { it() } }
  }

  fun call(moduleName: String, functionName: String, args: List<Any?>): PromiseImpl {
    val promise = PromiseImpl()
    val definition = definition(moduleName)
      ?: return promise.also { it.reject("ERR_MODULE_NOT_FOUND", "No module named $moduleName.", null) }
    val function = definition.functions[functionName]
      ?: return promise.also { it.reject("ERR_FUNCTION_NOT_FOUND", "$moduleName has no function $functionName.", null) }
    val work = Runnable {
      try {
        val result = function.call(args, promise)
        if (!function.takesPromise) promise.resolve(result)
      } catch (e: CodedException) {
        promise.reject(e.code, e.message, e)
      } catch (e: Throwable) {
        promise.reject("ERR_UNEXPECTED", e.message ?: e.javaClass.name, e)
      }
    }
    if (function.queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(work)
    } else {
      work.run()
    }
    return promise
  }

  fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    val name = modules.entries.firstOrNull { it.value.first === module }?.key ?: module.javaClass.simpleName
    @Suppress("UNCHECKED_CAST")
    val converted = ReturnType(null).convert(body) as Map<String, Any?>?
    listeners.forEach { it(name, event, converted) }
  }

  /** The first listener starts every module's observers, removing the last stops them. */
  fun addListener(listener: EventListener) {
    listeners += listener
    if (listeners.size == 1) modules.values.forEach { (_, d) -> d.observers.values.forEach { it.first() } }
  }

  fun removeListener(listener: EventListener) {
    if (listeners.remove(listener) && listeners.isEmpty()) {
      modules.values.forEach { (_, d) -> d.observers.values.forEach { it.second() } }
    }
  }

  /** Creates the view registered as [viewName] and gives it a fresh tag as its id. */
  fun createView(viewName: String, context: Context): View {
    val view = modules.values.firstNotNullOfOrNull { it.second.views[viewName] }
      ?: throw CodedException("ERR_VIEW_NOT_FOUND", "No view named $viewName.")
    return view.create(context).also { it.id = nextViewTag++ }
  }

  fun updateProps(viewName: String, view: View, props: Map<String, Any?>) {
    modules.values.firstNotNullOf { it.second.views[viewName] }.setProps(view, props)
  }
}
