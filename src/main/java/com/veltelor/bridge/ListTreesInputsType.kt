/*
 * Zero-argument function that returns a parameterized type reference for a List whose single type
 * argument is String.
 */
package com.veltelor.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ListTreesInputsType : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
