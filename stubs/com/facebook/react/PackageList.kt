/*
 * Stand-in for the package list that React Native's autolinking generates: this app links only the
 * Expo modules package, which hands the host every bridge module.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: List<ReactPackage> get() = listOf(ExpoModulesPackage())
}
