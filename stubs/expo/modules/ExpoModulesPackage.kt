/*
 * Stand-in for Expo's modules package (expo-modules-core) and the package list that Expo's
 * autolinking generates: ExpoModulesPackage hands React Native's host one instance of every
 * linked module; ExpoModulesPackageList names the linked modules and the Expo packages that give
 * application lifecycle listeners.
 */
package expo.modules

import com.facebook.react.ReactPackage
import com.veltelor.bridge.ApkInstallerModule
import com.veltelor.bridge.CodeIntentModule
import com.veltelor.bridge.DebugLogModule
import com.veltelor.bridge.DeviceIdentityModule
import com.veltelor.bridge.ElmsFilePickerModule
import com.veltelor.bridge.KeyboardImageModule
import com.veltelor.bridge.LiquidGlassModule
import com.veltelor.bridge.ManagedFileModule
import com.veltelor.bridge.NotificationAccountModule
import com.veltelor.bridge.OfficePreviewModule
import com.veltelor.bridge.PdfProbeModule
import com.veltelor.bridge.ShakeModule
import com.veltelor.bridge.ThemeRevealModule
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module
import expo.modules.notifications.NotificationsPackage

object ExpoModulesPackageList {
  fun getPackageList(): List<Package> = listOf(NotificationsPackage())

  fun getModulesList(): List<Class<out Module>> = listOf(
    ApkInstallerModule::class.java,
    CodeIntentModule::class.java,
    DebugLogModule::class.java,
    DeviceIdentityModule::class.java,
    ElmsFilePickerModule::class.java,
    KeyboardImageModule::class.java,
    LiquidGlassModule::class.java,
    ManagedFileModule::class.java,
    NotificationAccountModule::class.java,
    OfficePreviewModule::class.java,
    PdfProbeModule::class.java,
    ShakeModule::class.java,
    ThemeRevealModule::class.java,
  )
}

class ExpoModulesPackage : ReactPackage {
  override fun createExpoModules(): List<Module> =
    ExpoModulesPackageList.getModulesList().map { it.getDeclaredConstructor().newInstance() }
}
