/*
 * Zero-argument function that returns the type reference for Int and holds no state.
 */
package com.veltelor.bridge

import unnamed.ClassReferences
import unnamed.KTypeRef
import unnamed.ZeroArgFunction

internal object ManagedFileModuleAsyncFunction23 : ZeroArgFunction {
  override fun invoke(): KTypeRef = ClassReferences.typeOf(Int::class.java)
}
