/*
 * Exposes two async functions to JavaScript through an Expo module: one reports which of the given
 * package names are installed, and the other hands a shared content URI to a named external app.
 * Opening tries each candidate MIME type with a VIEW intent first, then the same types with a SEND
 * intent. It stops at the first activity start that does not throw. Every failure message is
 * collected, so the final error reports all attempts.
 */
package com.veltelor.bridge

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CodeIntentModule : Module() {
  /**
   * Resolved on each use, the !! throws a NullPointerException when no React context is attached.
   */
  private val context: Context
    get() = appContext.reactContext!!

  override fun definition() = ModuleDefinition {
    Name("CodeIntentModule")

    AsyncFunction("getInstalledJavaTargets") { targets: List<JavaTargetRecord> ->
      // Only the first MAX_TARGETS entries are checked; blank package names are skipped.
      targets.take(MAX_TARGETS).mapNotNull { target ->
        target.packageName.takeUnless { it.isBlank() }?.let {
          mapOf(
            "packageName" to it,
            "installed" to isPackageInstalled(it, context.packageManager),
          )
        }
      }
    }

    AsyncFunction("openJavaFile") { request: JavaOpenRequestRecord ->
      if (request.packageName.isBlank() || request.uri.isBlank()) {
        throw IllegalArgumentException("A target package and file URI are required.")
      }

      val uri = Uri.parse(request.uri)
      if (uri.scheme != "content") {
        throw IllegalArgumentException("Only shared content URIs can be opened in external Java apps.")
      }

      val requestedMimeType = request.mimeType
      // A blank requested type yields ["text/x-java-source", "text/plain"], while "text/plain"
      // collapses to a single entry through distinct().
      val candidateMimeTypes =
        listOf(
          requestedMimeType.takeUnless { it.isBlank() } ?: "text/x-java-source",
          "text/plain",
        ).distinct()

      val attemptLogs = mutableListOf<String>()
      for (mimeType in candidateMimeTypes) {
        try {
          context.startActivity(buildViewIntent(request.packageName, uri, mimeType, request.displayName))
          // The promise resolves on the first start that does not throw, and startActivity throws
          // ActivityNotFoundException when the package has no matching activity.
          return@AsyncFunction
        } catch (error: Exception) {
          attemptLogs.add(error.message ?: error.javaClass.simpleName)
        }
      }

      for (mimeType in candidateMimeTypes) {
        try {
          context.startActivity(buildSendIntent(request.packageName, uri, mimeType, request.displayName))
          return@AsyncFunction
        } catch (error: Exception) {
          attemptLogs.add(error.message ?: error.javaClass.simpleName)
        }
      }

      // error() throws IllegalStateException, and the fallback message is used only if the joined
      // log text is blank.
      error(
        attemptLogs.joinToString("; ").takeUnless { it.isBlank() }
          ?: "No compatible Java app accepted the file."
      )
    }
  }

  private fun buildViewIntent(packageName: String?, uri: Uri, mimeType: String, displayName: String?) =
    Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, mimeType)
      setPackage(packageName)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // The URI is also put in ClipData so the read grant flag covers it.
      clipData = ClipData.newUri(context.contentResolver, displayName, uri)
    }

  private fun buildSendIntent(packageName: String?, uri: Uri, mimeType: String, displayName: String?) =
    Intent(Intent.ACTION_SEND).apply {
      type = mimeType
      setPackage(packageName)
      putExtra(Intent.EXTRA_STREAM, uri)
      putExtra(Intent.EXTRA_TITLE, displayName)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      clipData = ClipData.newUri(context.contentResolver, displayName, uri)
    }

  private companion object {
    const val MAX_TARGETS = 32
  }
}

/**
 * getPackageInfo throws NameNotFoundException for an absent package, and API 33+ needs the
 * PackageInfoFlags overload.
 */
private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean =
  try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
    } else {
      @Suppress("DEPRECATION")
      packageManager.getPackageInfo(packageName, 0)
    }
    true
  } catch (_: PackageManager.NameNotFoundException) {
    false
  } catch (_: RuntimeException) {
    false
  }
