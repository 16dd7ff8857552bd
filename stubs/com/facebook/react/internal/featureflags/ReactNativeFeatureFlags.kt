/*
 * Stand-in for React Native's feature flags (react-android): a provider overrides the defaults
 * before React Native loads.
 */
package com.facebook.react.internal.featureflags

interface ReactNativeFeatureFlagsProvider {
  fun enableBridgelessArchitecture(): Boolean
  fun enableExperimentalFeatures(): Boolean
}

object ReactNativeFeatureFlagsCxxInterop {
  var provider: ReactNativeFeatureFlagsProvider? = null
    private set

  @JvmStatic fun override(provider: ReactNativeFeatureFlagsProvider) {
    this.provider = provider
  }
}
