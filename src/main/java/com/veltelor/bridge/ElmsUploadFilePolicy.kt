/*
 * Checks whether a picked file is acceptable for upload, and whether a path points at a saved file
 * in the app's managed folders. accepts matches a name and MIME type against comma-separated
 * accept rules. requireManagedFile resolves the path and returns the file only when it lies inside
 * one of three fixed folders.
 */
package com.veltelor.bridge

import java.io.File

import unnamed.ModuleLogger

object ElmsUploadFilePolicy {
    @JvmStatic
    fun accepts(name: String, mime: String, raw: List<String>): Boolean {
        val accept = buildList {
            raw.forEach { entry ->
                entry.split(',').mapTo(this) { token -> token.trim().lowercase() }
            }
        }.filter { it.isNotEmpty() }
        val subtype = mime.substringBefore(';').trim().lowercase()
        if (accept.isEmpty()) return true
        return accept.any { rule ->
            when {
                rule == "*/*" -> true
                rule.startsWith('.') -> name.lowercase().endsWith(rule)
                rule.endsWith("/*") -> subtype.startsWith(rule.dropLast(1))
                else -> subtype == rule
            }
        }
    }

    @JvmStatic
    fun requireManagedFile(filesDirectory: File, path: String): File? {
        val candidate = File(path).canonicalFile
        // The trailing separator stops a sibling folder such as "DraftsOld" from passing as the
        // Drafts root.
        val allowed = listOf("Drafts", "Downloads", "Exports").any { child ->
            val root = File(filesDirectory, "VelteLor/$child").canonicalFile.path + File.separator
            // Files inside hidden (dot-prefixed) entries are never accepted.
            candidate.isFile && candidate.path.startsWith(root) &&
                candidate.path.removePrefix(root).replace('\\', '/').split('/').none { it.startsWith('.') }
        }
        if (!allowed) {
            ModuleLogger.log("Choose a saved FlowELMS file.")
            return null
        }
        return candidate
    }
}
