/*
 * Stand-in for the Expo modules runtime (expo-modules-core): the short names under which
 * ManagedFileModule, LiquidGlassModule and their views reach the same runtime that the
 * expo.modules.kotlin names form (see stubs/expo), so every module lands in one registry.
 */
package unnamed

import android.os.Trace
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.FunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.LazyKType
import expo.modules.kotlin.types.ReturnType
import expo.modules.kotlin.types.TypeDescriptor
import expo.modules.kotlin.views.ExpoView
import expo.modules.kotlin.views.PropComponent
import expo.modules.kotlin.views.ViewDefinitionBuilder
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KType

typealias oq2 = Module
typealias sq2 = ModuleDefinitionData
typealias rq2 = ModuleDefinitionBuilder
typealias hf4 = FunctionComponent
typealias k40<V, T> = PropComponent<V, T>
typealias wv4 = ViewDefinitionBuilder
typealias s8 = AnyType
typealias nv3 = ReturnType
typealias qn4 = LazyKType
typealias e13 = TypeDescriptor
typealias hc = AppContext
typealias ModuleAppContext = AppContext
typealias z01 = ExpoView
typealias ContainerView = ExpoView

/** Trace sections around building a definition. */
object gl3 {
  fun b(section: String) = Trace.beginSection(section.take(127))
  fun i() = Trace.endSection()
}

object ic {
  fun l(message: String): Nothing = throw CodedException("ERR_INVALID_OPERATION", message)
}

object gv3 {
  fun r(message: String): Nothing = throw CodedException("ERR_IO", message)
}

object rj2 {
  fun a(): Nothing = throw Exceptions.ReactContextLost()
}

/** Converters shared by type and nullability. */
object w8 {
  private val cache = ConcurrentHashMap<Pair<KClass<*>, Boolean>, AnyType>()
  fun a(): MutableMap<Pair<KClass<*>, Boolean>, AnyType> = cache
}

/** Return types shared by class. */
object pv3 {
  private val cache = ConcurrentHashMap<Class<*>, ReturnType>()
  fun a(): MutableMap<Class<*>, ReturnType> = cache
}

/** Descriptors of the types that have one ready; others are built. */
object ni1 {
  fun r(type: Class<*>): TypeDescriptor? = listOf(h13.a, h13.e, h13.i, h13.k).firstOrNull { it.type == type }
  fun s(type: Class<*>, arguments: List<TypeDescriptor>?) = TypeDescriptor(type, false, arguments.orEmpty())
}

object m55 {
  fun G(descriptor: TypeDescriptor): TypeDescriptor = descriptor
}

object h13 {
  val a = TypeDescriptor(Int::class.java, false, emptyList())
  val e = TypeDescriptor(Float::class.java, false, emptyList())
  val i = TypeDescriptor(String::class.java, false, emptyList())
  val k = TypeDescriptor(Boolean::class.java, false, emptyList())
  fun a(type: Class<*>, nullable: Boolean, arguments: List<TypeDescriptor>?) = TypeDescriptor(type, nullable, arguments.orEmpty())
  fun b(type: Class<*>, nullable: Boolean, arguments: List<TypeDescriptor>) = TypeDescriptor(type, nullable, arguments)
}

object b35 {
  fun H(type: KType) = LazyKType(ModuleDefinitionBuilder.descriptorOf(type)) { type }
}

/** Names a view definition after its class until the module names it. */
object av1 {
  fun a(view: ViewDefinitionBuilder) {
    if (view.d.isEmpty()) view.d = view.viewClass.java.simpleName
  }
}
