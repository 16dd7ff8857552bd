/*
 * Zero-argument function that returns the type reference for Boolean and holds no state.
 */
package com.veltelor.bridge

import unnamed.ClassReferences
import unnamed.KTypeRef
import unnamed.ZeroArgFunction

internal object ManagedFileModuleAsyncFunction28 : ZeroArgFunction {
  override fun invoke(): KTypeRef = ClassReferences.typeOf(Boolean::class.java)
}
