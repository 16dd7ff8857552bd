/*
 * React Native feature-flag sets per release channel: StableFeatureFlags for STABLE, and
 * FeatureFlagsSet for NEXT (level 0) and NIGHTLY (level 1), where only NIGHTLY turns experimental
 * features on.
 */
package unnamed

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider

class StableFeatureFlags(private val level: Int) : ReactNativeFeatureFlagsProvider {
  override fun enableBridgelessArchitecture() = true
  override fun enableExperimentalFeatures() = false
}

class FeatureFlagsSet(private val level: Int) : ReactNativeFeatureFlagsProvider {
  override fun enableBridgelessArchitecture() = true
  override fun enableExperimentalFeatures() = level >= 1
}
