/*
 * Zero-argument function that returns the type reference for Int and holds no state.
 */
package com.veltelor.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ListTreesMaxDepthType : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
