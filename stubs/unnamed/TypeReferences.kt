/*
 * Stand-in for the Kotlin compiler's type-reference helpers that compiled Expo modules use: a
 * ZeroArgFunction hands back the KType of one function parameter (see the AsyncFunction overloads
 * with explicit types in stubs/expo/modules/kotlin/modules/Module.kt).
 */
package unnamed

import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection
import kotlin.reflect.full.createType

typealias KTypeRef = KType

interface ZeroArgFunction {
  fun invoke(): KTypeRef
}

class TypeArguments(val projections: List<KTypeProjection>) {
  companion object {
    fun of(vararg types: KTypeRef) = TypeArguments(types.map { KTypeProjection.invariant(it) })
  }
}

object ClassReferences {
  fun typeOf(type: Class<*>): KTypeRef = type.kotlin.createType()
  fun parameterizedTypeOf(type: Class<*>, arguments: TypeArguments): KTypeRef = type.kotlin.createType(arguments.projections)
}
