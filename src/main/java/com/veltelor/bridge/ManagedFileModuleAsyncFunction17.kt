/*
 * Zero-argument function that returns the type reference for String and holds no state.
 */
package com.veltelor.bridge

import unnamed.ClassReferences
import unnamed.KTypeRef
import unnamed.ZeroArgFunction

internal object ManagedFileModuleAsyncFunction17 : ZeroArgFunction {
  override fun invoke(): KTypeRef = ClassReferences.typeOf(String::class.java)
}
