/*
 * Zero-argument function that returns the type reference for Boolean and holds no state.
 */
package com.veltelor.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object TransferFileMoveType : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
