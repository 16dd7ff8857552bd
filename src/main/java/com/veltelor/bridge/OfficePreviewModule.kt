/*
 * Exposes an async readPreviewXml call to JavaScript that accepts only docx, xlsx or pptx with a
 * non-blank URI, resolves the URI to a local File and passes it to OfficePreviewArchive.read. File
 * URIs and scheme-less strings are read in place, while content URIs are first streamed into a
 * cache-directory temp file through copyBounded, capped by the per-format archive limit. The temp
 * file is deleted in finally whether reading returns or throws, and rejected input is logged and
 * returns null.
 */
package com.veltelor.bridge

import android.net.Uri
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import unnamed.ContextRequirements
import unnamed.ModuleLogger

internal class OfficePreviewModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("OfficePreviewModule")

    AsyncFunction("readPreviewXml") { uriString: String, extension: String ->
      val format = extension.lowercase()
      if (format !in setOf("docx", "xlsx", "pptx")) {
        ModuleLogger.log("Unsupported Office preview format.")
        return@AsyncFunction null
      }
      if (uriString.isBlank()) {
        ModuleLogger.log("The Office file path is missing.")
        return@AsyncFunction null
      }

      val context = appContext.reactContext ?: run {
        ContextRequirements.require()
        return@AsyncFunction null
      }
      val uri = Uri.parse(uriString)
      var temporaryFile: File? = null
      try {
        val sourceFile = when (uri.scheme?.lowercase()) {
          "file" -> uri.path
            ?.takeIf(String::isNotBlank)
            ?.let(::File)
            ?: throw IllegalArgumentException("The Office file path is missing.")
          "content" -> {
            // Content URIs are copied into a size-bounded temporary file before reading.
            temporaryFile = File.createTempFile("office-preview-", ".zip", context.cacheDir)
            val copied = context.contentResolver.openInputStream(uri)?.use { input ->
              FileOutputStream(temporaryFile).use { output ->
                copyBounded(input, output, OfficePreviewArchive.archiveLimit(format))
              }
            } ?: throw IllegalArgumentException("The Office file could not be opened.")
            if (copied == 0L) return@AsyncFunction null
            temporaryFile
          }
          // A bare path like "/sdcard/a.docx" parses with no scheme, so the whole original string
          // is used as the path.
          null -> File(uriString)
          else -> throw IllegalArgumentException("Unsupported Office file URI.")
        }

        return@AsyncFunction OfficePreviewArchive.read(sourceFile, format)
      } finally {
        temporaryFile?.delete()
      }
    }.runOnQueue(Queues.DEFAULT)
  }

  /**
   * Stops at the first chunk that pushes the running total past limit, without writing that chunk:
   * with a 102400 limit, two 65536-byte reads give 131072, so only the first chunk is written and
   * 0 is returned.
   */
  private fun copyBounded(input: InputStream, output: OutputStream, limit: Long): Long {
    var total = 0L
    val buffer = ByteArray(COPY_BUFFER_SIZE)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) return total
      total += read
      if (total > limit) {
        ModuleLogger.log("This Office file is too large for a built-in preview.")
        return 0L
      }
      output.write(buffer, 0, read)
    }
  }

  private companion object {
    const val COPY_BUFFER_SIZE = 64 * 1024
  }
}
