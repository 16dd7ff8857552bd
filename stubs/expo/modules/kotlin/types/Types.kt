/*
 * Stand-in for the Expo modules runtime (expo-modules-core): type descriptors and the converters
 * that turn JavaScript-like values (String, Number, Boolean, List, Map, null) into the Kotlin types
 * that functions and view props declare, and results back into JavaScript-like values.
 */
package expo.modules.kotlin.types

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/** A Java class with its nullability and type arguments. */
class TypeDescriptor(val type: Class<*>, val nullable: Boolean, val arguments: List<TypeDescriptor>)

/** Descriptors of the types that have one ready; others are built. */
object TypeDescriptors {
  val INT = TypeDescriptor(Int::class.java, false, emptyList())
  val FLOAT = TypeDescriptor(Float::class.java, false, emptyList())
  val STRING = TypeDescriptor(String::class.java, false, emptyList())
  val BOOLEAN = TypeDescriptor(Boolean::class.java, false, emptyList())

  fun ready(type: Class<*>): TypeDescriptor? = listOf(INT, FLOAT, STRING, BOOLEAN).firstOrNull { it.type == type }
  fun of(type: Class<*>, nullable: Boolean, arguments: List<TypeDescriptor>?) = TypeDescriptor(type, nullable, arguments.orEmpty())
}

/** A type whose KType is only built when a value is first converted. */
class LazyKType(val descriptor: TypeDescriptor, provider: () -> KType) {
  val kType: KType by lazy(provider)

  companion object {
    fun of(type: KType) = LazyKType(ModuleDefinitionBuilder.descriptorOf(type)) { type }
  }
}

/** Converters shared by type and nullability. */
object AnyTypeProvider {
  val typesMap = ConcurrentHashMap<Pair<KClass<*>, Boolean>, AnyType>()
}

/** Return types shared by class. */
object ReturnTypeProvider {
  val types = ConcurrentHashMap<Class<*>, ReturnType>()
}

class ArgumentCastException(type: KType, value: Any?, cause: Throwable? = null) :
  CodedException("ERR_ARGUMENT_CAST", "Cannot convert '$value' to $type.", cause)

/** Converts an incoming value to its declared type. */
class AnyType(val lazyType: LazyKType, @Suppress("UNUSED_PARAMETER") unused: Any?) {
  val isPromise: Boolean get() = lazyType.descriptor.type == Promise::class.java
  val isNullable: Boolean get() = lazyType.kType.isMarkedNullable

  fun convert(value: Any?): Any? = convert(value, lazyType.kType)

  companion object {
    fun convert(value: Any?, type: KType): Any? {
      if (value == null) {
        if (type.isMarkedNullable) return null
        throw ArgumentCastException(type, null)
      }
      val kClass = type.classifier as? KClass<*> ?: return value
      val number = value as? Number
      return when {
        kClass == Any::class -> value
        kClass == String::class -> value as? String
        kClass == Boolean::class -> value as? Boolean
        kClass == Int::class -> number?.takeIf { it.toDouble() == it.toInt().toDouble() }?.toInt()
        kClass == Long::class -> number?.toLong()
        kClass == Double::class -> number?.toDouble()
        kClass == Float::class -> number?.toFloat()
        kClass == List::class -> (value as? List<*>)?.map { convert(it, argument(type, 0)) }
        kClass == Map::class -> (value as? Map<*, *>)?.mapValues { convert(it.value, argument(type, 1)) }
        kClass.isSubclassOf(Record::class) && value is Map<*, *> -> record(kClass, value)
        kClass.isInstance(value) -> value
        else -> null
      } ?: throw ArgumentCastException(type, value)
    }

    private fun argument(type: KType, index: Int): KType =
      type.arguments.getOrNull(index)?.type ?: typeOfAny

    private val typeOfAny = kotlin.reflect.typeOf<Any?>()

    private fun record(kClass: KClass<*>, value: Map<*, *>): Any {
      val record = kClass.constructors.first { it.parameters.isEmpty() }.also { it.isAccessible = true }.call()
      for (property in kClass.memberProperties) {
        if (property !is KMutableProperty1<*, *> || !value.containsKey(property.name)) continue
        if (property.annotations.none { it is Field }) continue
        property.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        (property as KMutableProperty1<Any, Any?>).set(record, convert(value[property.name], property.returnType))
      }
      return record
    }
  }
}

/** Turns a function's result into a JavaScript-like value: Unit becomes null, records maps. */
class ReturnType(val descriptor: TypeDescriptor?) {
  fun convert(value: Any?): Any? = when (value) {
    Unit -> null
    is Record -> value::class.memberProperties.associate { p -> p.isAccessible = true; p.name to convert(p.getter.call(value)) }
    is List<*> -> value.map { convert(it) }
    is Array<*> -> value.map { convert(it) }
    is Map<*, *> -> value.entries.associate { it.key.toString() to convert(it.value) }
    else -> value
  }
}
