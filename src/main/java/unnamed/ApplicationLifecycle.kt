/*
 * The application lifecycle listeners: ApplicationLifecycleRegistry names the Expo packages that
 * give them (the same list the React host links), ApplicationLifecycleCache keeps them once built.
 */
package unnamed

import expo.modules.ExpoModulesPackageList
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

object ApplicationLifecycleRegistry {
  fun packages(): List<Package> = ExpoModulesPackageList.getPackageList()
}

object ApplicationLifecycleCache {
  @Volatile var listeners: List<ApplicationLifecycleListener>? = null
}
