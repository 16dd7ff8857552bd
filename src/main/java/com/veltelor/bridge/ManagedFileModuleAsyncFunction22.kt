/*
 * Zero-argument function that returns a parameterized type reference for a List whose single type
 * argument is String.
 */
package com.veltelor.bridge

import unnamed.ClassReferences
import unnamed.KTypeRef
import unnamed.TypeArguments
import unnamed.ZeroArgFunction

internal object ManagedFileModuleAsyncFunction22 : ZeroArgFunction {
  override fun invoke(): KTypeRef =
    ClassReferences.parameterizedTypeOf(List::class.java, TypeArguments.of(ClassReferences.typeOf(String::class.java)))
}
