/*
 * Opens a SAF document for overwriting by trying write modes in turn, treating open failures of
 * the first two as a cue to try the next, and logging when no stream results.
 */
package com.veltelor.bridge

import android.content.ContentResolver
import android.net.Uri
import java.io.FileNotFoundException
import java.io.OutputStream
import unnamed.ModuleLogger

private fun ContentResolver.tryOpen(uri: Uri, mode: String): OutputStream? = try {
  openOutputStream(uri, mode)
} catch (e: FileNotFoundException) {
  null
} catch (e: IllegalArgumentException) {
  null
} catch (e: UnsupportedOperationException) {
  null
} catch (e: SecurityException) {
  null
}

internal fun ContentResolver.openTruncatingOutputStream(uri: Uri): OutputStream? {
  // Prefer the truncating modes, falling back to plain "w".
  val output = tryOpen(uri, "wt")
    ?: tryOpen(uri, "rwt")
    ?: openOutputStream(uri, "w")
  // The final "w" attempt bypasses tryOpen, so its exceptions propagate; only a null return
  // reaches this log.
  if (output == null) {
    ModuleLogger.log("Could not open the target document for writing.")
  }
  return output
}
