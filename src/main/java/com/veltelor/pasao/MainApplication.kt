/*
 * Boots the application process. It registers the bundled fonts, picks a release channel, loads
 * the native libraries, applies a feature-flag set for that channel, loads React Native, and then
 * notifies lifecycle listeners gathered from the ApplicationLifecycleRegistry packages. Whichever
 * of onCreate or onConfigurationChanged runs first builds the listener list once, and later calls
 * reuse it from ApplicationLifecycleCache. The React host is created lazily on first access.
 */
package com.veltelor.pasao

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import java.io.IOException
import unnamed.ApplicationLifecycleCache
import unnamed.ApplicationLifecycleRegistry
import unnamed.FeatureFlagsSet
import unnamed.FontRegistry
import unnamed.LoggerUtils
import unnamed.ReactHostInitializer
import unnamed.ReactNativeBootstrap
import unnamed.ReleaseChannel
import unnamed.ReleaseChannelHolder
import unnamed.StableFeatureFlags

class MainApplication : Application(), ReactApplication {

  override val reactHost by
      lazy {
        ReactHostInitializer(
          context = this,
          packageList = { PackageList(this).packages },
        )
      }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Lifecycle listeners are collected from all packages once and cached.
    val listeners = ApplicationLifecycleCache.listeners
        ?: ApplicationLifecycleRegistry.packages()
            .flatMap { it.createApplicationLifecycleListeners(this) }
            .also { ApplicationLifecycleCache.listeners = it }
    for (listener in listeners) {
      listener.onConfigurationChanged(newConfig)
    }
  }

  override fun onCreate() {
    super.onCreate()
    // Register the bundled font families.
    FontRegistry.addCustomFont(this, "Inter", R.font.xml_inter)
    FontRegistry.addCustomFont(this, "SpaceGrotesk", R.font.xml_space_grotesk)
    FontRegistry.addCustomFont(this, "DMSans", R.font.xml_dm_sans)
    FontRegistry.addCustomFont(this, "PlusJakartaSans", R.font.xml_plus_jakarta_sans)
    FontRegistry.addCustomFont(this, "Fraunces", R.font.xml_fraunces)
    FontRegistry.addCustomFont(this, "Lora", R.font.xml_lora)
    FontRegistry.addCustomFont(this, "Newsreader", R.font.xml_newsreader)
    FontRegistry.addCustomFont(this, "InstrumentSerif", R.font.xml_instrument_serif)
    FontRegistry.addCustomFont(this, "Manrope", R.font.xml_manrope)

    // The name is uppercased to match the enum constant names; an unknown name falls back to
    // STABLE instead of throwing.
    val channelName = "stable".uppercase()
    val channel =
        try {
          ReleaseChannel.valueOf(channelName)
        } catch (e: IllegalArgumentException) {
          ReleaseChannel.STABLE
        }
    ReleaseChannelHolder.channel = channel

    // If the native libraries fail to load, the error is logged and onCreate stops here. No flags
    // are overridden, React Native is not loaded, and lifecycle listeners never receive onCreate.
    try {
      SoLoader.init(this, OpenSourceMergedSoMapping)
    } catch (e: IOException) {
      LoggerUtils.logError(e)
      return
    }

    // Flag overrides are applied after SoLoader and before ReactNativeBootstrap.load. STABLE uses
    // its own flag type, while NEXT and NIGHTLY share FeatureFlagsSet with different arguments.
    when (ReleaseChannelHolder.channel) {
      ReleaseChannel.STABLE -> {
        ReactNativeFeatureFlagsCxxInterop.override(StableFeatureFlags(0))
      }
      ReleaseChannel.NEXT -> {
        ReactNativeFeatureFlagsCxxInterop.override(FeatureFlagsSet(0))
      }
      ReleaseChannel.NIGHTLY -> {
        ReactNativeFeatureFlagsCxxInterop.override(FeatureFlagsSet(1))
      }
    }
    ReactNativeBootstrap.load()
    setEdgeToEdgeFeatureFlagOn()
    // This is the same lookup as in onConfigurationChanged, so both paths share one listener list.
    val listeners = ApplicationLifecycleCache.listeners
        ?: ApplicationLifecycleRegistry.packages()
            .flatMap { it.createApplicationLifecycleListeners(this) }
            .also { ApplicationLifecycleCache.listeners = it }
    for (listener in listeners) {
      listener.onCreate(this)
    }
  }
}
