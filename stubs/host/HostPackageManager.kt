/*
 * Stand-in for package signatures on this host (Robolectric), whose archive parser answers null
 * when signing certificates are asked for: a Robolectric shadow of the package manager,
 * registered in robolectric.properties. getPackageArchiveInfo parses the package as Robolectric
 * does and takes its signingInfo from the APK's v1 (JAR) signature certificates.
 */
package host

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class HostPackageManager : ShadowApplicationPackageManager() {
  @Implementation
  override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
    val info = super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
    if (info != null && flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) {
      info.signingInfo = signingInfo(File(archiveFilePath))
    }
    return info
  }

  companion object {
    /** The certificates that signed [apk]'s entries (JAR signing), read as a verifier would. */
    fun signingInfo(apk: File): SigningInfo {
      val signers = LinkedHashSet<Signature>()
      JarFile(apk, true).use { jar ->
        for (entry in jar.entries()) {
          if (entry.isDirectory || entry.name.startsWith("META-INF/")) continue
          jar.getInputStream(entry).use { it.readBytes() }
          entry.codeSigners?.forEach { signers += Signature(it.signerCertPath.certificates.first().encoded) }
        }
      }
      return SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.toTypedArray()) }
    }
  }
}
