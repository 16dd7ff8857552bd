/*
 * Stand-in for the Expo modules runtime (expo-modules-core): Module, the ModuleDefinition builder
 * DSL and the function components it registers. Building a module's definition collects its
 * name, functions, events, lifecycle hooks and views; ModuleRegistry (AppContext.kt) calls them.
 */
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.LazyKType
import expo.modules.kotlin.types.ReturnType
import expo.modules.kotlin.types.TypeDescriptor
import expo.modules.kotlin.views.ViewDefinition
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.jvm.jvmErasure

/**
 * Builds each module's definition by running its ModuleDefinition block on a fresh builder. The
 * builder files functions by name, so a later function with the same name replaces the earlier
 * one; it appends hooks under their key and keeps one start/stop pair per observed event. At call
 * time, FunctionComponent leaves Promise slots out when counting arguments and lets trailing
 * nullable arguments be omitted. It fills the Promise slot with the caller's promise and converts
 * the body's result into a JavaScript-like value.
 */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  // Functions with arguments are member extensions, so that a lambda without parameters picks the
  // builder's own zero-argument AsyncFunction and Function first.
  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R): FunctionComponent =
    register(FunctionComponent(name, arrayOf(ModuleDefinitionBuilder.anyType<P0>()), null, { body(it[0] as P0) }, true))
  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R): FunctionComponent =
    register(FunctionComponent(name, arrayOf(ModuleDefinitionBuilder.anyType<P0>(), ModuleDefinitionBuilder.anyType<P1>()), null, { body(it[0] as P0, it[1] as P1) }, true))
  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R): FunctionComponent =
    register(FunctionComponent(name, arrayOf(ModuleDefinitionBuilder.anyType<P0>(), ModuleDefinitionBuilder.anyType<P1>(), ModuleDefinitionBuilder.anyType<P2>()), null, { body(it[0] as P0, it[1] as P1, it[2] as P2) }, true))
  inline fun <reified P0, reified P1, reified P2, reified P3, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R): FunctionComponent =
    register(FunctionComponent(name, arrayOf(ModuleDefinitionBuilder.anyType<P0>(), ModuleDefinitionBuilder.anyType<P1>(), ModuleDefinitionBuilder.anyType<P2>(), ModuleDefinitionBuilder.anyType<P3>()), null, { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }, true))
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R): FunctionComponent =
    register(FunctionComponent(name, arrayOf(ModuleDefinitionBuilder.anyType<P0>(), ModuleDefinitionBuilder.anyType<P1>(), ModuleDefinitionBuilder.anyType<P2>(), ModuleDefinitionBuilder.anyType<P3>(), ModuleDefinitionBuilder.anyType<P4>()), null, { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }, true))
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R): FunctionComponent =
    register(FunctionComponent(name, arrayOf(ModuleDefinitionBuilder.anyType<P0>(), ModuleDefinitionBuilder.anyType<P1>(), ModuleDefinitionBuilder.anyType<P2>(), ModuleDefinitionBuilder.anyType<P3>(), ModuleDefinitionBuilder.anyType<P4>(), ModuleDefinitionBuilder.anyType<P5>()), null, { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }, true))
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R): FunctionComponent =
    register(FunctionComponent(name, arrayOf(ModuleDefinitionBuilder.anyType<P0>(), ModuleDefinitionBuilder.anyType<P1>(), ModuleDefinitionBuilder.anyType<P2>(), ModuleDefinitionBuilder.anyType<P3>(), ModuleDefinitionBuilder.anyType<P4>(), ModuleDefinitionBuilder.anyType<P5>(), ModuleDefinitionBuilder.anyType<P6>()), null, { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6) }, true))
  /**
   * This stub gives a synchronous Function only with no arguments (in the builder) or one argument
   * (here), while Expo's builder also offers synchronous functions that take several arguments.
   */
  inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R): FunctionComponent =
    register(FunctionComponent(name, arrayOf(ModuleDefinitionBuilder.anyType<P0>()), null, { body(it[0] as P0) }, false))

  /**
   * The event goes only to the listeners added to ModuleRegistry, not to a JavaScript event
   * emitter as in Expo.
   */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.registry.emit(this, name, body)
  }
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).buildModule()

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionComponent>,
  val events: List<String>,
  val hooks: Map<String, List<() -> Unit>>,
  val observers: Map<String, Pair<() -> Unit, () -> Unit>>,
  val views: Map<String, ViewDefinition>,
)

/** A function that JavaScript calls by name; its arguments are converted by argTypes. */
class FunctionComponent(
  val name: String,
  val argTypes: Array<AnyType>,
  val returnType: ReturnType?,
  val body: (Array<out Any?>) -> Any?,
  val isAsync: Boolean = false,
) {
  var queue: Queues = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): FunctionComponent = apply { this.queue = queue }

  val takesPromise: Boolean get() = argTypes.any { it.isPromise }

  /** Converts [args] and runs the body; a trailing Promise parameter receives [promise]. */
  fun call(args: List<Any?>, promise: Promise): Any? {
    val declared = argTypes.filterNot { it.isPromise }
    if (args.size > declared.size || declared.drop(args.size).any { !it.isNullable }) {
      throw CodedException("ERR_INVALID_ARGS_NUMBER", "$name takes ${declared.size} arguments, ${args.size} given.")
    }
    var next = 0
    val converted = Array(argTypes.size) { if (argTypes[it].isPromise) promise else argTypes[it].convert(args.getOrNull(next++)) }
    return (returnType ?: ReturnType(null)).convert(body(converted))
  }
}

class ModuleDefinitionBuilder(val module: Module) {
  private var name: String = module.javaClass.simpleName
  val functions = LinkedHashMap<String, FunctionComponent>()
  private val events = ArrayList<String>()
  private val hooks = HashMap<String, MutableList<() -> Unit>>()
  private val observers = HashMap<String, Pair<() -> Unit, () -> Unit>>()
  private val views = LinkedHashMap<String, ViewDefinition>()

  fun Name(name: String) { this.name = name }
  val appContext: AppContext get() = module.appContext
  fun registerViewDefinition(view: ViewDefinition) { views[view.name] = view }
  fun buildModule(): ModuleDefinitionData = ModuleDefinitionData(name, functions, events, hooks, observers, views)

  fun Events(vararg names: String) { events += names }
  fun hook(key: String, body: () -> Unit) { hooks.getOrPut(key) { ArrayList() } += body }
  fun OnCreate(body: () -> Unit) = hook(ON_CREATE, body)
  fun OnDestroy(body: () -> Unit) = hook(ON_DESTROY, body)
  fun OnActivityEntersForeground(body: () -> Unit) = hook(ON_FOREGROUND, body)
  fun OnActivityEntersBackground(body: () -> Unit) = hook(ON_BACKGROUND, body)
  fun OnActivityDestroys(body: () -> Unit) = hook(ON_ACTIVITY_DESTROYS, body)
  fun OnStartObserving(event: String, body: () -> Unit) {
    observers[event] = body to (observers[event]?.second ?: {})
  }
  fun OnStopObserving(event: String, body: () -> Unit) {
    observers[event] = (observers[event]?.first ?: {}) to body
  }

  fun register(function: FunctionComponent): FunctionComponent = function.also { functions[it.name] = it }

  fun <R> AsyncFunction(name: String, body: () -> R): FunctionComponent =
    register(FunctionComponent(name, emptyArray(), null, { body() }, true))
  fun <R> Function(name: String, body: () -> R): FunctionComponent =
    register(FunctionComponent(name, emptyArray(), null, { body() }, false))
  @Suppress("UNCHECKED_CAST")
  fun <P0, R> AsyncFunction(name: String, t0: () -> KType, body: (P0) -> R): FunctionComponent =
    register(FunctionComponent(name, arrayOf(AnyType(LazyKType(descriptorOf(t0.invoke()), t0::invoke), null)), null, { body(it[0] as P0) }, true))
  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, R> AsyncFunction(name: String, t0: () -> KType, t1: () -> KType, body: (P0, P1) -> R): FunctionComponent =
    register(FunctionComponent(name, arrayOf(AnyType(LazyKType(descriptorOf(t0.invoke()), t0::invoke), null), AnyType(LazyKType(descriptorOf(t1.invoke()), t1::invoke), null)), null, { body(it[0] as P0, it[1] as P1) }, true))
  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, P3, P4, R> AsyncFunction(name: String, t0: () -> KType, t1: () -> KType, t2: () -> KType, t3: () -> KType, t4: () -> KType, body: (P0, P1, P2, P3, P4) -> R): FunctionComponent =
    register(FunctionComponent(name, arrayOf(AnyType(LazyKType(descriptorOf(t0.invoke()), t0::invoke), null), AnyType(LazyKType(descriptorOf(t1.invoke()), t1::invoke), null), AnyType(LazyKType(descriptorOf(t2.invoke()), t2::invoke), null), AnyType(LazyKType(descriptorOf(t3.invoke()), t3::invoke), null), AnyType(LazyKType(descriptorOf(t4.invoke()), t4::invoke), null)), null, { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }, true))

  companion object {
    const val ON_CREATE = "create"
    const val ON_DESTROY = "destroy"
    const val ON_FOREGROUND = "foreground"
    const val ON_BACKGROUND = "background"
    const val ON_ACTIVITY_DESTROYS = "activityDestroys"

    fun descriptorOf(type: KType): TypeDescriptor = TypeDescriptor(
      type.jvmErasure.java,
      type.isMarkedNullable,
      type.arguments.mapNotNull { it.type?.let(::descriptorOf) },
    )

    inline fun <reified T> anyType(): AnyType = AnyType(LazyKType.of(kotlin.reflect.typeOf<T>()), null)
  }
}
