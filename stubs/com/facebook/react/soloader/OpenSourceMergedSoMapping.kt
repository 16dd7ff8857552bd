/*
 * Stand-in for React Native's merged native-library mapping (react-android). This host loads no
 * React Native native libraries, so every library keeps its own name and has no JNI_OnLoad to run.
 */
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping {
  override fun mapLibName(libraryName: String): String = libraryName

  override fun invokeJniOnload(libraryName: String) = Unit
}
