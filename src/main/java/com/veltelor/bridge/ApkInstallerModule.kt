/*
 * Exposes an Expo native module that lets the JavaScript side read the installed app version,
 * check and open the install-from-unknown-sources permission, download an update APK through the
 * system DownloadManager, poll or remove that download, and hand a verified APK to the system
 * installer. installVerifiedApk first runs copyAndVerifyUpdate. That step copies the source into a
 * private cache folder while hashing and counting bytes, then checks package, version and signers
 * against the installed app before any install intent is sent. Failed copies are deleted, and
 * copies older than ten minutes are pruned on the next verification.
 */
package com.veltelor.bridge

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import unnamed.ModuleLogger

class ApkInstallerModule : Module() {
  /**
   * Resolved on each access, so a lost React context surfaces as an exception at the call that
   * needs it rather than when the module is created.
   */
  private val context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Accepts "file" URIs, "content" URIs and bare paths with no scheme; any other scheme logs a
   * warning and yields null.
   */
  private fun openInputStream(uriValue: String): InputStream? {
    val uri = Uri.parse(uriValue)

    return when (uri.scheme) {
      "file" -> {
        fileFromUri(uriValue)!!.inputStream()
      }
      "content" -> {
        context.contentResolver.openInputStream(uri) ?: run {
          ModuleLogger.warn("Could not open APK.")
          null
        }
      }
      // A string with no scheme, such as "/sdcard/a.apk", is treated as a plain file path.
      null -> {
        fileFromUri(uriValue)!!.inputStream()
      }
      else -> {
        ModuleLogger.warn("Unsupported APK source URI.")
        null
      }
    }
  }

  /**
   * For a "file" URI the decoded URI path is used; any other string is taken as the path itself.
   * Blank paths log a warning and yield null.
   */
  private fun fileFromUri(uriValue: String): File? {
    val uri = Uri.parse(uriValue)
    val path = if (uri.scheme == "file") uri.path else uriValue
    if (path.isNullOrBlank()) {
      ModuleLogger.warn("APK path is empty.")
      return null
    }

    return File(path)
  }

  override fun definition() = ModuleDefinition {
    Name("ApkInstallerModule")

    AsyncFunction("installedVersion") {
      // Reads this app's own installed package, not a downloaded one.
      val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      // longVersionCode exists from API 28; older devices only expose the int versionCode.
      val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
      }
      // The version code is sent as a Double so it crosses the bridge as a JavaScript number.
      mapOf(
        "versionName" to (packageInfo.versionName.orEmpty()),
        "versionCode" to versionCode.toDouble(),
      )
    }

    AsyncFunction("canRequestPackageInstalls") {
      // Before API 26 there is no per-app install permission to check, so installs are reported as
      // allowed.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true
      else context.packageManager.canRequestPackageInstalls()
    }

    // Does nothing below API 26, where the per-app unknown-sources screen does not exist.
    AsyncFunction("openInstallPermissionSettings") {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        openUnknownSourcesSettings()
      }
    }

    // Resolves true once the installer activity has been started. Resolves false when the install
    // permission is missing, after opening settings. Rejects when verification or the launch
    // throws.
    AsyncFunction("installVerifiedApk") {
        uriValue: String,
        expectedPackageName: String,
        expectedVersionName: String,
        expectedVersionCodeValue: Double,
        expectedSha256: String,
        expectedSizeBytesValue: Double ->
      val copiedFile = copyAndVerifyUpdate(
        uriValue,
        expectedPackageName,
        expectedVersionName,
        expectedVersionCodeValue,
        expectedSha256,
        expectedSizeBytesValue,
      )!!

      // The copy is deleted here because a retry after granting permission verifies the source
      // again from scratch.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !context.packageManager.canRequestPackageInstalls()
      ) {
        copiedFile.delete()
        openUnknownSourcesSettings()
        return@AsyncFunction false
      }

      try {
        // This authority must match a FileProvider declared for the app that shares the cache
        // folder, or getUriForFile throws and the copy is deleted below.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, copiedFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, APK_MIME_TYPE)
          // Marks the source as known and names this app as the installer package.
          putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
          putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.packageName)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          // Grants the installer read access to the content URI while the file stays in this app's
          // private cache.
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // The copy is kept after launch because startActivity returns before the installer reads
        // it; pruneVerifiedUpdates removes it later.
        context.startActivity(intent)
        true
      } catch (error: Throwable) {
        copiedFile.delete()
        throw error
      }
    }

    // Resolves the lowercase hex SHA-256 of the source, failing once more than
    // MAX_UPDATE_SIZE_BYTES have been read instead of hashing unbounded input.
    AsyncFunction("sha256") { uriValue: String ->
      val digest = MessageDigest.getInstance("SHA-256")
      var size = 0L

      // Hash the stream in chunks, rejecting anything above the package size cap.
      openInputStream(uriValue)!!.use { input ->
        val buffer = ByteArray(COPY_BUFFER_SIZE)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // A zero-byte read is not end of stream; only a negative count ends the loop.
          if (read == 0) continue

          size += read
          if (size > MAX_UPDATE_SIZE_BYTES) {
            throw IllegalArgumentException("The update is larger than the allowed package size.")
          }
          digest.update(buffer, 0, read)
        }
      }

      // Each byte becomes two hex digits, so a byte of -1 formats as "ff" and the result is 64
      // characters.
      digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    // Resolves null when the URL fails isTrustedUpdateUrl; otherwise enqueues the download and
    // resolves its status map, whose id is later passed to queryUpdateDownload.
    AsyncFunction("startUpdateDownload") {
        sourceUrl: String,
        fileName: String,
        title: String,
        description: String ->
      if (!isTrustedUpdateUrl(sourceUrl)) {
        ModuleLogger.warn("The update download URL is not trusted.")
        return@AsyncFunction null
      }

      // Sanitizing keeps path separators in the name from pointing outside the app's downloads
      // folder.
      val safeFileName = safeApkFileName(fileName)
      // getExternalFilesDir can return null when external storage is unavailable; then nothing is
      // deleted.
      val downloadsDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
      downloadsDirectory?.let { directory ->
        File(directory, safeFileName).delete()
      }

      val request = DownloadManager.Request(Uri.parse(sourceUrl)).apply {
        setTitle(title.ifBlank { "FlowELMS update" })
        setDescription(description.ifBlank { "Downloading app update" })
        setMimeType(APK_MIME_TYPE)
        setAllowedOverMetered(true)
        setAllowedOverRoaming(true)
        setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
        )
        // The destination is app-specific external storage, the same folder cleared above.
        setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, safeFileName)
      }

      queryDownloadMap(downloadManager().enqueue(request))
    }

    // Negative, NaN or infinite ids cannot name a download, so a "missing" map with id 0 is
    // returned without querying. Fractions are truncated, so 12.7 queries id 12.
    AsyncFunction("queryUpdateDownload") { downloadId: Double ->
      if (!downloadId.isFinite() || downloadId < 0.0) missingDownloadMap(0L)
      else queryDownloadMap(downloadId.toLong())
    }

    // Resolves the number of downloads DownloadManager removed, or 0 for an invalid id.
    AsyncFunction("removeUpdateDownload") { downloadId: Double ->
      if (downloadId.isFinite() && downloadId >= 0.0) {
        downloadManager().remove(downloadId.toLong())
      } else {
        0
      }
    }
  }

  /**
   * Returns null after logging when the caller's metadata is unusable. Throws when the copied file
   * disagrees with that metadata, and deletes the temp file on every throw. Returns the verified
   * copy otherwise.
   */
  private fun copyAndVerifyUpdate(
    uriValue: String,
    expectedPackageName: String,
    expectedVersionName: String,
    expectedVersionCodeValue: Double,
    expectedSha256: String,
    expectedSizeBytesValue: Double,
  ): File? {
    if (expectedPackageName != context.packageName) {
      ModuleLogger.warn("The update package does not match FlowELMS.")
      return null
    }
    if (expectedVersionName.isBlank()) {
      ModuleLogger.warn("The update version is missing.")
      return null
    }
    // Version codes arrive as doubles, so NaN, values below 1 or above Int.MAX_VALUE, and
    // fractions such as 3.5 are rejected before toLong below.
    if (
      !expectedVersionCodeValue.isFinite() ||
        expectedVersionCodeValue < 1.0 ||
        expectedVersionCodeValue > Int.MAX_VALUE ||
        expectedVersionCodeValue % 1.0 != 0.0
    ) {
      ModuleLogger.warn("The update version code is invalid.")
      return null
    }
    // The size must be a whole number of bytes from 1 up to the same 512 MiB cap the sha256
    // function uses.
    if (
      !expectedSizeBytesValue.isFinite() ||
        expectedSizeBytesValue < 1.0 ||
        expectedSizeBytesValue > MAX_UPDATE_SIZE_BYTES.toDouble() ||
        expectedSizeBytesValue % 1.0 != 0.0
    ) {
      ModuleLogger.warn("The update size is invalid.")
      return null
    }
    // Requires exactly 64 hex digits in either case; the later comparison ignores case.
    if (!SHA256_REGEX.matches(expectedSha256)) {
      ModuleLogger.warn("The update checksum is invalid.")
      return null
    }

    val expectedVersionCode = expectedVersionCodeValue.toLong()
    val expectedSizeBytes = expectedSizeBytesValue.toLong()
    val verifiedDirectory = File(context.cacheDir, "verified-updates")
    if (!verifiedDirectory.isDirectory && !verifiedDirectory.mkdirs()) {
      ModuleLogger.warn("Update storage is unavailable.")
      return null
    }
    // Pruning runs before the new copy is created, so copies handed to earlier installs survive at
    // least ten minutes.
    pruneVerifiedUpdates(verifiedDirectory)

    // A unique temp name keeps concurrent verifications from writing the same file.
    val copiedFile = File.createTempFile("veltelor-update-", ".apk", verifiedDirectory)
    try {
      val digest = MessageDigest.getInstance("SHA-256")
      var size = 0L

      openInputStream(uriValue)!!.use { input ->
        FileOutputStream(copiedFile).use { output ->
          val buffer = ByteArray(COPY_BUFFER_SIZE)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue

            size += read
            // Aborting as soon as the running count passes the expected size bounds the copy; an
            // expected 1000 bytes fails on the read that brings the total past 1000.
            if (size > expectedSizeBytes) {
              throw IllegalArgumentException(
                "The update size does not match its release metadata.",
              )
            }

            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
          }
          // Forces the written bytes to disk before the package manager parses the file.
          output.fd.sync()
        }
      }

      // A short file is only detectable after the stream ends; 999 of an expected 1000 bytes fails
      // here.
      if (size != expectedSizeBytes) {
        throw IllegalArgumentException("The update size does not match its release metadata.")
      }

      val actualSha256 = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
      if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
        throw IllegalArgumentException("The update checksum does not match.")
      }

      // The same flag is used for the archive and the installed app so that both signer sets are
      // read the same way.
      @Suppress("DEPRECATION")
      val signatureFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
      } else {
        PackageManager.GET_SIGNATURES
      }
      val packageManager = context.packageManager
      // Parses the copied archive; null means it could not be read as an APK.
      val downloadedInfo = packageManager.getPackageArchiveInfo(
        copiedFile.absolutePath,
        signatureFlag,
      ) ?: throw IllegalArgumentException("The downloaded update is not a valid Android package.")

      val downloadedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        downloadedInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        downloadedInfo.versionCode.toLong()
      }
      if (downloadedInfo.packageName != expectedPackageName) {
        throw IllegalArgumentException("The update is for a different Android app.")
      }
      if (downloadedInfo.versionName != expectedVersionName) {
        throw IllegalArgumentException("The update version does not match its release metadata.")
      }
      if (downloadedVersionCode != expectedVersionCode) {
        throw IllegalArgumentException("The update version code does not match its release metadata.")
      }

      val installedInfo = packageManager.getPackageInfo(context.packageName, signatureFlag)
      val downloadedSigners = packageSigners(downloadedInfo)
      val installedSigners = packageSigners(installedInfo)
      // An empty downloaded signer set fails even when the installed set is also empty. Sets are
      // compared, so order does not matter but every certificate must match.
      if (downloadedSigners.isEmpty() || downloadedSigners != installedSigners) {
        throw IllegalArgumentException(
          "This update uses a different signing key. Back up your files before reinstalling from app-downloads.example.",
        )
      }

      return copiedFile
    } catch (error: Throwable) {
      copiedFile.delete()
      throw error
    }
  }

  /**
   * Deletes plain files last modified more than VERIFIED_COPY_TTL_MS ago; a null listing skips
   * pruning.
   */
  private fun pruneVerifiedUpdates(directory: File) {
    val cutoff = System.currentTimeMillis() - VERIFIED_COPY_TTL_MS
    directory.listFiles()?.forEach { file ->
      if (file.isFile && file.lastModified() < cutoff) {
        file.delete()
      }
    }
  }

  /**
   * Accepts only https URLs on one fixed host with no user info or explicit port, whose path
   * starts with a fixed release prefix and ends in ".apk". Both decoded and encoded paths are
   * checked, so "..", a backslash, or an encoded dot, slash or backslash is rejected in either
   * form.
   */
  private fun isTrustedUpdateUrl(value: String): Boolean {
    val uri = Uri.parse(value)
    val path = uri.path ?: ""
    val encodedPath = uri.encodedPath ?: ""
    return uri.scheme == "https" &&
      uri.host.equals("github.com", ignoreCase = true) &&
      uri.encodedUserInfo == null &&
      uri.port == -1 &&
      !path.contains("..") &&
      !path.contains('\\') &&
      !encodedPath.contains("%2e", ignoreCase = true) &&
      !encodedPath.contains("%2f", ignoreCase = true) &&
      !encodedPath.contains("%5c", ignoreCase = true) &&
      path.startsWith("/example-owner/app-assets/releases/") &&
      path.endsWith(".apk", ignoreCase = true)
  }

  /**
   * Each character outside letters, digits, dot, underscore and hyphen becomes "-", so "my app/v2"
   * becomes "my-app-v2.apk". An empty name falls back to a default, and ".apk" is appended when
   * missing.
   */
  private fun safeApkFileName(fileName: String): String {
    val sanitized = fileName.replace(SAFE_APK_NAME_REGEX, "-").ifBlank {
      "FlowELMS-update.apk"
    }
    return if (sanitized.endsWith(".apk", ignoreCase = true)) sanitized else "$sanitized.apk"
  }

  private fun downloadManager(): DownloadManager =
    context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

  /**
   * The shape the JavaScript side gets when an id is invalid or no longer known.
   */
  private fun missingDownloadMap(downloadId: Long): Map<String, Any?> = mapOf(
    "id" to downloadId.toDouble(),
    "status" to "missing",
    "progress" to 0.0,
  )

  /**
   * A null cursor and an empty result both map to "missing", as happens after
   * removeUpdateDownload.
   */
  private fun queryDownloadMap(downloadId: Long): Map<String, Any?> {
    val query = DownloadManager.Query().setFilterById(downloadId)
    val cursor = downloadManager().query(query)
    return cursor?.use { downloadCursor ->
      if (!downloadCursor.moveToFirst()) missingDownloadMap(downloadId)
      else cursorToDownloadMap(downloadCursor, downloadId)
    } ?: missingDownloadMap(downloadId)
  }

  private fun cursorToDownloadMap(cursor: Cursor, downloadId: Long): Map<String, Any?> {
    val status = cursor.intColumn(DownloadManager.COLUMN_STATUS)
    val downloadedBytes = cursor.longColumn(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
    val totalBytes = cursor.longColumn(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
    // Progress is a 0 to 1 fraction, so 250 of 1000 bytes gives 0.25. It stays 0 while the total
    // is still non-positive.
    val progress = if (totalBytes > 0L) downloadedBytes.toDouble() / totalBytes.toDouble() else 0.0

    return mapOf(
      "id" to downloadId.toDouble(),
      "status" to downloadStatusName(status),
      "reason" to cursor.intColumn(DownloadManager.COLUMN_REASON),
      "bytesWritten" to downloadedBytes.coerceAtLeast(0L).toDouble(),
      "totalBytes" to totalBytes.coerceAtLeast(0L).toDouble(),
      "progress" to progress,
      "localUri" to cursor.stringColumn(DownloadManager.COLUMN_LOCAL_URI),
      "sourceUri" to cursor.stringColumn(DownloadManager.COLUMN_URI),
      "title" to cursor.stringColumn(DownloadManager.COLUMN_TITLE),
    )
  }

  /**
   * Unrecognized status codes map to "unknown" rather than failing.
   */
  private fun downloadStatusName(status: Int): String = when (status) {
    DownloadManager.STATUS_PENDING -> "pending"
    DownloadManager.STATUS_RUNNING -> "running"
    DownloadManager.STATUS_PAUSED -> "paused"
    DownloadManager.STATUS_SUCCESSFUL -> "successful"
    DownloadManager.STATUS_FAILED -> "failed"
    else -> "unknown"
  }

  /**
   * Missing or null columns read as 0 instead of throwing.
   */
  private fun Cursor.intColumn(name: String): Int {
    val index = getColumnIndex(name)
    return if (index >= 0 && !isNull(index)) getInt(index) else 0
  }

  private fun Cursor.longColumn(name: String): Long {
    val index = getColumnIndex(name)
    return if (index >= 0 && !isNull(index)) getLong(index) else 0L
  }

  /**
   * Missing or null columns read as null.
   */
  private fun Cursor.stringColumn(name: String): String? {
    val index = getColumnIndex(name)
    return if (index >= 0 && !isNull(index)) getString(index) else null
  }

  /**
   * Tries the per-app unknown-sources screen, then the general one, then this app's details page.
   * Stops at the first that resolves and starts without throwing, and returns silently if none
   * does.
   */
  private fun openUnknownSourcesSettings() {
    val candidates = listOf(
      (
        Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${context.packageName}"),
        )
        ),
      (Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)),
      (
        Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:${context.packageName}"),
        )
        ),
    )

    for (candidate in candidates) {
      // Starting an activity from a non-Activity context requires a new task.
      candidate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      if (candidate.resolveActivity(context.packageManager) != null &&
        runCatching { context.startActivity(candidate) }.isSuccess
      ) {
        return
      }
    }
  }

  /**
   * Returns signer certificates as a set: apkContentsSigners on API 28 and later, the older
   * signatures array before, and an empty set when either is missing.
   */
  @Suppress("DEPRECATION")
  private fun packageSigners(info: PackageInfo) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.signingInfo?.apkContentsSigners.orEmpty().toSet()
    } else {
      info.signatures.orEmpty().toSet()
    }

  companion object {
    /**
     * Chunk size, 64 KiB, used when copying and hashing.
     */
    private const val COPY_BUFFER_SIZE = 64 * 1024
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    /**
     * 512 MiB cap on any update read by this module.
     */
    private const val MAX_UPDATE_SIZE_BYTES = 512L * 1024L * 1024L
    /**
     * Ten minutes before a verified copy may be pruned.
     */
    private const val VERIFIED_COPY_TTL_MS = 10L * 60L * 1000L
    private val SHA256_REGEX = Regex("^[a-fA-F0-9]{64}$")
    /**
     * Matches each character not allowed in a download file name.
     */
    private val SAFE_APK_NAME_REGEX = Regex("[^A-Za-z0-9._-]")
  }
}
