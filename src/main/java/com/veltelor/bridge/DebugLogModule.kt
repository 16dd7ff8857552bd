/*
 * Appends text records to size-capped JSON Lines files in a "debug" folder under the app's files
 * directory, and lets JS list, locate and clear them. Each append maps the requested name to a
 * permitted file name. It then writes to the first file in the chain of that name and its numbered
 * parts with room for the record. A newly created file triggers pruning by count, age and size.
 * Append, list and clear share one lock, so pruning never runs in the middle of a write.
 */
package com.veltelor.bridge

import android.content.Context
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import unnamed.ModuleLogger

class DebugLogModule : Module() {
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private val debugDirectory: File
    get() = File(context.filesDir, "debug").apply { mkdirs() }

  /**
   * Also matches the "-part-N" files, so pruning and clearing treat each part as its own log.
   */
  private val debugFiles: List<File>
    get() = debugDirectory.listFiles()
      ?.filter { it.isFile && it.name.startsWith("log-") && it.name.endsWith(".jsonl") }
      .orEmpty()

  /**
   * Keeps the newest files up to MAX_RETAINED_FILES, counting protectedFile as one of them and
   * never deleting it. Any other file beyond that count, older than MAX_AGE_MS or larger than
   * MAX_FILE_BYTES is deleted.
   */
  private fun pruneDebugFiles(protectedFile: File? = null) {
    val oldest = System.currentTimeMillis() - MAX_AGE_MS
    val older = debugFiles
      .filter { it != protectedFile }
      .sortedByDescending { it.lastModified() }
    val maxKept = if (protectedFile == null) MAX_RETAINED_FILES else MAX_RETAINED_FILES - 1
    older.forEachIndexed { index, file ->
      if (index >= maxKept || file.lastModified() < oldest || file.length() > MAX_FILE_BYTES) {
        file.delete()
      }
    }
  }

  /**
   * Any character outside letters, digits, '.', '_' and '-' becomes '_'. For example,
   * "../log-a.jsonl" becomes ".._log-a.jsonl", which fails the prefix check and falls back to
   * "log-invalid.jsonl".
   */
  private fun safeFileName(value: String) = value
    .replace(SAFE_NAME_REGEX, "_")
    .takeIf { it.startsWith("log-") && it.endsWith(".jsonl") && !it.contains("..") }
    ?: "log-invalid.jsonl"

  /**
   * Returns the file to write and whether it must be truncated. The search runs from the base file
   * through parts 2..MAX_PARTS, taking the first one that is missing or still has room for
   * incomingBytes.
   */
  private fun writableLogFile(fileNameValue: String, incomingBytes: Int): Pair<File, Boolean> {
    val directory = debugDirectory
    val requested = File(directory, safeFileName(fileNameValue))
    if (!requested.exists() || requested.length() + incomingBytes <= MAX_FILE_BYTES) {
      return requested to false
    }

    val baseName = requested.nameWithoutExtension
    var oldestPart = requested
    for (index in 2..MAX_PARTS) {
      val part = File(directory, "$baseName-part-$index.jsonl")
      if (!part.exists() || part.length() + incomingBytes <= MAX_FILE_BYTES) {
        return part to false
      }
      if (part.lastModified() < oldestPart.lastModified()) oldestPart = part
    }

    // Every part is full: overwrite the oldest one.
    return oldestPart to true
  }

  override fun definition() = ModuleDefinition {
    Name("VelteLorDebugLog")

    AsyncFunction("append") { fileNameValue: String, text: String ->
      val bytes = text.toByteArray(Charsets.UTF_8)
      // The limit is in UTF-8 bytes, not characters, so multibyte text reaches it sooner.
      if (bytes.size > MAX_RECORD_BYTES) {
        // Oversized records must be chunked in JS before crossing the bridge.
        ModuleLogger.w("Debug record exceeds $MAX_RECORD_BYTES bytes; verbose text must be chunked before native append.")
        return@AsyncFunction null
      }

      synchronized(writeLock) {
        // The extra byte accounts for the trailing newline, so the size check covers the full
        // line.
        val (file, overwrite) = writableLogFile(fileNameValue, bytes.size + 1)
        // Checked before the stream opens, because opening creates the file.
        val creatingFile = !file.exists()
        // Append mode unless every part was full; in that case the oldest part is truncated and
        // reused.
        FileOutputStream(file, !overwrite).use {
          it.write(bytes)
          it.write('\n'.code)
        }
        if (creatingFile) pruneDebugFiles(file)
        file.absolutePath
      }
    }

    AsyncFunction("getDirectory") {
      debugDirectory.absolutePath
    }

    AsyncFunction("list") {
      synchronized(writeLock) {
        pruneDebugFiles()
        debugFiles.sortedByDescending { it.lastModified() }.map { it.absolutePath }
      }
    }

    // Resolves to the number of files actually deleted.
    AsyncFunction("clear") {
      synchronized(writeLock) {
        debugFiles.count { it.delete() }
      }
    }
  }

  private companion object {
    const val MAX_FILE_BYTES = 4 * 1024 * 1024L
    const val MAX_RETAINED_FILES = 6
    const val MAX_PARTS = 64
    const val MAX_RECORD_BYTES = 256 * 1024
    const val MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L
    val SAFE_NAME_REGEX = Regex("[^A-Za-z0-9._-]")

    // Serializes appends, listings and deletions within this process.
    val writeLock = Any()
  }
}
