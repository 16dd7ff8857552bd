/*
 * Zero-argument function that returns the type reference for String and holds no state.
 */
package com.veltelor.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object InspectContentUriType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
