/*
 * Exposes file operations on app storage as named async functions that take paths or URIs and
 * return result maps. Every managed path passes through managedFile, which confines it to the
 * app's filesDir, or through printableCacheFile, which confines it to cacheDir. Single writes go
 * through writeBytes, which fills a temporary sibling file and swaps it in with
 * replaceWithTemporary. The two batch writers hold projectWriteLock for their whole run and either
 * roll back each attempted file or publish a staged folder with one rename. Copies and moves
 * resolve their source with transferSource, claim a free name with reserveUniqueFile, and move the
 * bytes with copyInto.
 */
package com.veltelor.bridge

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.os.Trace
import android.provider.OpenableColumns
import android.util.Base64
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.exception.invalidOperation
import expo.modules.kotlin.exception.ioFailure
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import org.json.JSONArray

class ManagedFileModule : Module() {
    /**
     * Monitor shared by writeUtf8Files and writeUtf8Project, so two batches never interleave their
     * snapshots, writes, rollbacks or staging.
     */
    private val projectWriteLock = Any()

    private fun elapsedSince(startedAt: Long): Long {
        // Clamped at zero so the reported duration is never negative; for example, a start of 1000
        // and a current reading of 1250 give 250.
        return (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0)
    }

    private fun operationResult(
        operation: String,
        fileCount: Int = 0,
        directoryCount: Int = 0,
        bytes: Long = 0,
        elapsedMs: Long
    ): Map<String, Any> {
        // Every result map carries the same five keys, so callers can read any operation's
        // counters uniformly; counters left at their defaults report 0.
        return mapOf(
            "operation" to operation,
            "fileCount" to fileCount,
            "directoryCount" to directoryCount,
            "bytes" to bytes,
            "elapsedMs" to elapsedMs
        )
    }

    /**
     * Resolved again on each access rather than stored, so filesDir and cacheDir are looked up
     * fresh for every check.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * Accepts either a bare path or a file: URI; the returned File is canonical, which later
     * checks rely on when they compare parents with File equality.
     */
    private fun managedFile(value: String): File {
        if (value.isBlank()) {
            invalidOperation("Managed file URI must not be blank.")
        }

        var path = value
        val uri = Uri.parse(value)
        // Any scheme other than file, such as content or http, is refused before a path is taken;
        // a string with no scheme is used as a path as is.
        if (uri.scheme != null && !uri.scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true)) {
            invalidOperation("Managed file operations only accept app-local file URIs.")
        }
        if (uri.scheme != null) {
            path = uri.path ?: invalidOperation("Managed file URI has no path.")
        }

        // Both sides are canonicalized so ".." segments and symbolic links are resolved before the
        // prefix test, meaning filesDir/../shared_prefs/x ends up outside the root.
        val root = context.filesDir.canonicalFile
        val target = File(path).canonicalFile
        // The root itself is allowed, and otherwise the target must start with the root plus a
        // separator, so a sibling such as ".../files2/a" does not pass as being inside
        // ".../files".
        if (target.path != root.path && !target.path.startsWith("${root.path}${File.separator}")) {
            invalidOperation("Managed file path must stay inside FlowELMS app storage.")
        }

        return target
    }

    /**
     * Same parsing as managedFile but anchored at cacheDir; it is used for the source side of PDF
     * commits and as the fallback for local transfer sources.
     */
    private fun printableCacheFile(value: String): File {
        if (value.isBlank()) {
            invalidOperation("Generated PDF URI must not be blank.")
        }

        var path = value
        val uri = Uri.parse(value)
        if (uri.scheme != null && !uri.scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true)) {
            invalidOperation("Generated PDF must be stored in the app cache.")
        }
        if (uri.scheme != null) {
            path = uri.path ?: invalidOperation("Generated PDF URI has no path.")
        }

        val root = context.cacheDir.canonicalFile
        val target = File(path).canonicalFile
        // Unlike managedFile, the cache root itself is not accepted; only paths strictly beneath
        // it pass.
        if (!target.path.startsWith("${root.path}${File.separator}")) {
            invalidOperation("Generated PDF must stay inside the app cache.")
        }

        return target
    }

    /**
     * Expects a JSON array of objects, each with a "uri" and a "content" string; all checks finish
     * before any file is touched, so a rejected batch writes nothing.
     */
    private fun parseWriteRequests(value: String): List<WriteRequest> {
        val array = JSONArray(value)
        // Empty arrays and arrays longer than MAX_BATCH_FILES (1024) are both refused.
        if (array.length() !in 1..MAX_BATCH_FILES) {
            invalidOperation("A native file batch must contain 1 to $MAX_BATCH_FILES files.")
        }

        val targets = LinkedHashSet<String>()
        val requests = ArrayList<WriteRequest>(array.length())
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val target = managedFile(item.getString("uri"))
            // A directory sitting at a target path is refused here so the later rename swap never
            // has to replace a directory.
            if (target.exists() && !target.isFile) {
                invalidOperation("A directory already occupies a requested file path.")
            }
            // Duplicates are compared by lowercased canonical path, so "A.txt" and "a.txt" in the
            // same folder count as one target even on a case-sensitive file system.
            if (!targets.add(target.path.lowercase())) {
                invalidOperation("A native file batch cannot contain duplicate targets.")
            }

            // The content is encoded once here and the stored bytes are reused for writing,
            // staging checks and the reported byte total.
            val bytes = item.getString("content").toByteArray(Charsets.UTF_8)
            requests.add(WriteRequest(target, bytes))
        }

        // The budget applies to the sum across the batch, not per file: three files of 6 MiB each
        // (18,874,368 bytes) exceed the 16,777,216-byte limit.
        val totalBytes = requests.sumOf { it.bytes.size.toLong() }
        if (totalBytes > MAX_BATCH_BYTES) {
            invalidOperation("A native file batch must not exceed $MAX_BATCH_BYTES UTF-8 bytes.")
        }
        return requests
    }

    /**
     * A rename over the target is tried first; only if it fails does the backup path run, and the
     * original target is kept until the new file is in place.
     */
    private fun replaceWithTemporary(target: File, temporary: File) {
        if (!temporary.renameTo(target)) {
            // A failed rename with no existing target leaves nothing to back up, so ioFailure is
            // called with a message at that point.
            if (!target.exists()) {
                ioFailure("Could not finish writing the target file.")
            }

            // Move the existing file aside so it can be restored if the swap fails.
            val backup = File.createTempFile(".veltelor-backup-", ".tmp", target.parentFile)
            // createTempFile only reserves a unique name in the target's folder; the placeholder
            // is deleted so the target can be renamed onto that free name.
            if (!backup.delete()) {
                invalidOperation("Could not prepare the file backup.")
            }
            // After this rename the old content lives only in the backup until the next step
            // succeeds.
            if (!target.renameTo(backup)) {
                invalidOperation("Could not prepare the existing file for replacement.")
            }

            try {
                // When the second rename fails, the backup is renamed back to the target name
                // before the exception is raised, so the caller sees the old file again.
                if (!temporary.renameTo(target)) {
                    backup.renameTo(target)
                    throw IllegalStateException("Could not finish replacing the target file.")
                }
                backup.delete()
            } finally {
                // Runs even when an exception escapes; the backup is removed only when a target
                // exists, so a backup that could not be moved back is never deleted.
                if (backup.exists() && target.exists()) {
                    backup.delete()
                }
            }
        }
    }

    /**
     * Writes through a temporary file in the target's own directory, so the final step is a rename
     * on the same file system and the target is never left half written.
     */
    private fun writeBytes(target: File, bytes: ByteArray) {
        val directory = target.parentFile ?: invalidOperation("Target directory is invalid.")
        // Missing parent directories are created; an existing directory passes without mkdirs
        // being called.
        if (!directory.isDirectory && !directory.mkdirs()) {
            invalidOperation("Could not create the target directory.")
        }

        // The dot prefix keeps the temporary file hidden from walkTree, which skips names starting
        // with ".".
        val temporary = File.createTempFile(".veltelor-write-", ".tmp", directory)
        try {
            // Buffered writes are flushed into the underlying stream before fd.sync, so the synced
            // descriptor holds every byte.
            FileOutputStream(temporary).use { output ->
                output.buffered(NATIVE_FILE_BUFFER_SIZE).apply {
                    write(bytes)
                    flush()
                }
                // Syncing before the rename makes the content durable before the target name
                // points at it.
                output.fd.sync()
            }
            // Any failure in the swap propagates to the caller after the finally block below has
            // run.
            replaceWithTemporary(target, temporary)
        } finally {
            // After a successful swap the temporary name no longer exists; this only clears
            // leftovers from a failed write or swap.
            if (temporary.exists()) {
                temporary.delete()
            }
        }
    }

    /**
     * Builds the function table inside a try/finally, so Trace.endSection runs whether or not building the
     * definition succeeds.
     */
    override fun definition(): ModuleDefinitionData {
        Trace.beginSection("[ExpoModulesCore] ${ManagedFileModule::class.java}.ModuleDefinition")
        try {
            return with(ModuleDefinitionBuilder(this)) {
                Name("ManagedFileModule")

                // Idempotent for directories: an existing directory succeeds with directoryCount
                // 1, while an existing regular file at the path is refused.
                AsyncFunction("ensureDirectory", EnsureDirectoryPathType) { value: String ->
                    val startedAt = SystemClock.elapsedRealtime()
                    val directory = managedFile(value)
                    if (directory.exists() && !directory.isDirectory) {
                        invalidOperation("A file already occupies the requested directory path.")
                    }
                    // mkdirs also creates any missing parents inside the managed root.
                    if (!directory.isDirectory && !directory.mkdirs()) {
                        invalidOperation("Could not create the requested directory.")
                    }
                    operationResult(
                        operation = "ensure_directory",
                        directoryCount = 1,
                        elapsedMs = elapsedSince(startedAt)
                    )
                }

                // Writes one file through writeBytes without taking projectWriteLock; the reported
                // bytes are the UTF-8 length, so "é" counts as 2.
                AsyncFunction("writeUtf8File", WriteUtf8FilePathType, WriteUtf8FileContentType) { path: String, content: String ->
                    val startedAt = SystemClock.elapsedRealtime()
                    val bytes = content.toByteArray(Charsets.UTF_8)
                    writeBytes(
                        managedFile(path),
                        bytes
                    )
                    operationResult(
                        operation = "write",
                        fileCount = 1,
                        bytes = bytes.size.toLong(),
                        elapsedMs = elapsedSince(startedAt)
                    )
                }

                // Writes a JSON batch to arbitrary managed targets and restores the previous state
                // of every attempted file when any write fails.
                AsyncFunction("writeUtf8Files", WriteUtf8FilesRequestsType) { value: String ->
                    synchronized(projectWriteLock) {
                        val startedAt = SystemClock.elapsedRealtime()
                        val requests = parseWriteRequests(value)

                        var previousByteCount = 0L
                        // Snapshots for the whole batch are taken before the first write, so
                        // rollback data always reflects the state before the batch began.
                        val snapshots = requests.map { request ->
                            val target = request.target.takeIf { it.isFile }
                            target?.let { file ->
                                previousByteCount += file.length()
                                // Existing contents are held in memory for rollback, and their
                                // running total is capped at MAX_BATCH_BYTES; two old files of 10
                                // MiB each stop the batch at the second, before anything is
                                // written.
                                if (previousByteCount > MAX_BATCH_BYTES) {
                                    throw IllegalArgumentException(
                                        "Existing files in batch exceed the $MAX_BATCH_BYTES byte rollback budget."
                                    )
                                }
                            }
                            // existed is recorded separately from previousBytes, so a target
                            // missing before the batch is deleted on rollback rather than written
                            // empty.
                            FileSnapshot(
                                target = request.target,
                                existed = request.target.exists(),
                                previousBytes = target?.readBytes()
                            )
                        }

                        val written = ArrayList<FileSnapshot>()
                        try {
                            // Each snapshot is added before its write starts, so a file whose
                            // write failed partway through is also restored.
                            requests.forEachIndexed { index, request ->
                                written.add(snapshots[index])
                                writeBytes(request.target, request.bytes)
                            }
                        } catch (failure: Throwable) {
                            // Roll back every attempted file, newest first, even if one restore fails.
                            var restored = true
                            // Restores in reverse order of writing; a restore failure sets
                            // restored to false but does not stop the remaining restores.
                            for (snapshot in written.asReversed()) {
                                try {
                                    if (snapshot.existed) {
                                        // Old bytes are written back through writeBytes, so a
                                        // restore also goes through the temporary-file swap.
                                        writeBytes(snapshot.target, snapshot.previousBytes ?: ByteArray(0))
                                        continue
                                    }
                                    // A target that was new counts as restored if it is already
                                    // absent or was deleted.
                                    if (!snapshot.target.exists() || snapshot.target.delete()) {
                                        continue
                                    }
                                } catch (ignored: Throwable) {
                                }
                                restored = false
                            }
                            // The original failure is kept as the cause, and the message says
                            // whether every attempted file was restored.
                            throw IllegalStateException(
                                if (restored) {
                                    "The project write failed and FlowELMS restored every attempted file."
                                } else {
                                    "The project write failed and FlowELMS could not restore every attempted file."
                                },
                                failure
                            )
                        }

                        operationResult(
                            operation = "write_batch",
                            fileCount = requests.size,
                            bytes = requests.sumOf { it.bytes.size.toLong() },
                            elapsedMs = elapsedSince(startedAt)
                        )
                    }
                }

                // Publishes a new project folder in one step: all files must share one directory,
                // which must be a direct child of the Drafts folder and must be absent or empty.
                AsyncFunction("writeUtf8Project", WriteUtf8ProjectRequestsType) { value: String ->
                    synchronized(projectWriteLock) {
                        val startedAt = SystemClock.elapsedRealtime()
                        val requests = parseWriteRequests(value)
                        // first() cannot fail because parseWriteRequests guarantees at least one
                        // request; the targets are canonical, so parentFile is too.
                        val targetDirectory = requests.first().target.parentFile
                            ?: throw IllegalArgumentException("Required value was null.")

                        requests.forEach { request ->
                            if (request.target.parentFile != targetDirectory) {
                                throw IllegalArgumentException("Project files must share one directory.")
                            }
                        }
                        val draftsRoot = File(context.filesDir, "VelteLor/Drafts").canonicalFile
                        // Only one level is allowed: for example,
                        // filesDir/VelteLor/Drafts/Proj/a.json passes, while .../Drafts/a.json
                        // or .../Drafts/Proj/Sub/a.json do not.
                        if (targetDirectory.parentFile != draftsRoot) {
                            throw IllegalArgumentException("Project files must stay inside FlowELMS Drafts.")
                        }
                        // An existing empty directory is accepted; a regular file, a non-empty
                        // directory, or a directory whose listing returns null (null != false) is
                        // refused.
                        if (targetDirectory.exists() && (!targetDirectory.isDirectory || targetDirectory.list()?.isNotEmpty() != false)) {
                            throw IllegalArgumentException("The project directory already contains files.")
                        }

                        val parent = targetDirectory.parentFile
                            ?: throw IllegalArgumentException("Required value was null.")
                        // The Drafts parent is created on demand, so the first project can be
                        // published on a fresh install.
                        if (!parent.isDirectory && !parent.mkdirs()) {
                            throw IllegalArgumentException("Could not create the project parent directory.")
                        }

                        // Files are staged in a sibling folder and published with one rename.
                        val staging = File.createTempFile(".veltelor-project-", ".tmp", parent)
                        // createTempFile yields a unique name next to the target; that file is
                        // swapped for a directory so the final rename stays within one parent.
                        if (!staging.delete() || !staging.mkdir()) {
                            throw IllegalArgumentException("Could not prepare the project staging directory.")
                        }

                        try {
                            // Each file is written unbuffered, synced, then read back and
                            // compared, so staging only counts as done when the disk content
                            // matches the request bytes.
                            requests.forEach { request ->
                                val staged = File(staging, request.target.name)
                                FileOutputStream(staged).use { output ->
                                    output.write(request.bytes)
                                    output.fd.sync()
                                }
                                if (!staged.readBytes().contentEquals(request.bytes)) {
                                    throw IllegalArgumentException("Project staging verification failed.")
                                }
                            }
                            // The empty target directory left by an earlier attempt is removed so
                            // the staging folder can take its name; a failed delete means it was
                            // no longer empty.
                            if (targetDirectory.exists() && !targetDirectory.delete()) {
                                throw IllegalArgumentException("The project directory changed before publication.")
                            }
                            // The only step that makes the project visible; before it the target
                            // holds no new files, and after it every file is present.
                            if (!staging.renameTo(targetDirectory)) {
                                throw IllegalArgumentException("Could not publish the complete project folder.")
                            }
                            operationResult(
                                operation = "write_batch",
                                fileCount = requests.size,
                                directoryCount = 1,
                                bytes = requests.sumOf { it.bytes.size.toLong() },
                                elapsedMs = elapsedSince(startedAt)
                            )
                        } finally {
                            // After a successful publish the staging name is gone, so this only
                            // removes a partly staged folder after a failure.
                            if (staging.exists()) {
                                staging.deleteRecursively()
                            }
                        }
                    }
                }

                // Renames within the managed root and never overwrites: the destination must not
                // exist, and missing destination folders are created.
                AsyncFunction("renameFile", RenameFileSourceType, RenameFileDestinationType) { source: String, destination: String ->
                    val startedAt = SystemClock.elapsedRealtime()
                    val sourceFile = managedFile(source)
                    val targetFile = managedFile(destination)
                    if (!sourceFile.isFile) {
                        invalidOperation("Source file does not exist.")
                    }
                    if (targetFile.exists()) {
                        invalidOperation("A file already exists at the requested destination.")
                    }

                    val targetDirectory = targetFile.parentFile ?: invalidOperation("Destination directory is invalid.")
                    if (!targetDirectory.isDirectory && !targetDirectory.mkdirs()) {
                        invalidOperation("Could not create the destination directory.")
                    }
                    if (!sourceFile.renameTo(targetFile)) {
                        invalidOperation("The file could not be renamed.")
                    }
                    // Verifies the outcome on disk instead of trusting renameTo alone: the target
                    // must be a regular file and the source name must be gone.
                    if (!targetFile.isFile || sourceFile.exists()) {
                        invalidOperation("The renamed file could not be verified.")
                    }
                    operationResult(
                        operation = "rename",
                        fileCount = 1,
                        bytes = targetFile.length(),
                        elapsedMs = elapsedSince(startedAt)
                    )
                }

                // Moves a generated PDF from the cache into a managed destination, renaming when
                // possible and otherwise copying and then deleting the cache file.
                AsyncFunction("commitPdfFile", CommitPdfFileGeneratedUriType, CommitPdfFileDestinationUriType) { generatedUri: String, destinationUri: String ->
                    val startedAt = SystemClock.elapsedRealtime()
                    val source = printableCacheFile(generatedUri)
                    val target = managedFile(destinationUri)
                    // Zero-length sources are refused as well as missing ones.
                    if (!source.isFile || source.length() <= 0) {
                        invalidOperation("The generated PDF is empty or missing.")
                    }
                    // Only the extension after the last dot is checked, case-insensitively, so
                    // "Report.PDF" passes and "report.pdf.txt" does not.
                    if (!target.extension.equals("pdf", ignoreCase = true)) {
                        invalidOperation("The destination must be a PDF file.")
                    }

                    val parent = target.parentFile ?: invalidOperation("Destination directory is invalid.")
                    if (!parent.isDirectory && !parent.mkdirs()) {
                        invalidOperation("Could not create the destination directory.")
                    }
                    // createNewFile both refuses an existing destination and claims the name, so
                    // another writer cannot take it between the check and the move.
                    if (!target.createNewFile()) {
                        invalidOperation("A file already exists at the requested PDF path.")
                    }

                    try {
                        // When the rename fails, for example across file systems, copyInto writes
                        // into the reserved file and the cache source is then deleted.
                        if (!source.renameTo(target)) {
                            copyInto(TransferSource.Local(source), target)
                            if (!source.delete()) {
                                throw IllegalArgumentException("The generated PDF could not be moved into Drafts.")
                            }
                        }
                    } catch (failure: Throwable) {
                        // The target is deleted only while the source still exists, so the PDF is
                        // never removed from both places at once.
                        if (target.isFile && source.exists()) {
                            target.delete()
                        }
                        throw failure
                    }
                    // After a successful move the destination must be a non-empty file and the
                    // cache source must be gone.
                    if (!target.isFile || target.length() <= 0 || source.exists()) {
                        throw IllegalArgumentException("The saved PDF could not be verified.")
                    }

                    operationResult(
                        operation = "commit_pdf",
                        fileCount = 1,
                        bytes = target.length(),
                        elapsedMs = elapsedSince(startedAt)
                    )
                }

                // Describes a URI without importing it: display name, size, MIME type and up to
                // the first 1024 bytes encoded as Base64.
                AsyncFunction("inspectContentUri", InspectContentUriType) { uriValue: String ->
                    val uri = Uri.parse(uriValue)
                    val resolver = context.contentResolver
                    var displayName: String? = null
                    var size: Long? = null
                    // Starts true, so schemes other than file, including content and those with no
                    // scheme, still attempt a read through the resolver.
                    var exposesBytes = true

                    // Content URIs are queried for the openable name and size; any failure in the
                    // query is swallowed, leaving both values null.
                    if (uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) {
                        runCatching {
                            resolver.query(
                                uri,
                                arrayOf(
                                    OpenableColumns.DISPLAY_NAME,
                                    OpenableColumns.SIZE
                                ),
                                null,
                                null,
                                null
                            )?.use { cursor ->
                                if (cursor.moveToFirst()) {
                                    // getColumnIndex returns -1 for a column the provider omits,
                                    // so each value stays null unless its column exists and holds
                                    // a non-null value.
                                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                                    displayName = if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                                        cursor.getString(nameIndex)
                                    } else {
                                        null
                                    }
                                    size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                                        cursor.getLong(sizeIndex)
                                    } else {
                                        null
                                    }
                                }
                            }
                        }
                    } else if (uri.scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true)) {
                        val path = uri.path
                        if (path.isNullOrBlank()) {
                            exposesBytes = false
                        } else {
                            // Canonicalization failure yields null, which the allowed check below
                            // treats as outside storage.
                            val source = runCatching { File(path).canonicalFile }.getOrNull()
                            val filesRoot = context.filesDir.canonicalFile
                            val cacheRoot = context.cacheDir.canonicalFile
                            // A file URI exposes metadata and bytes only when it resolves to
                            // filesDir, cacheDir or a path beneath either; anything else returns
                            // an empty head and null name and size.
                            val allowed = source != null && (
                                source.path == filesRoot.path ||
                                    source.path.startsWith("${filesRoot.path}${File.separator}") ||
                                    source.path == cacheRoot.path ||
                                    source.path.startsWith("${cacheRoot.path}${File.separator}")
                                )
                            if (!allowed) {
                                exposesBytes = false
                            } else if (source != null) {
                                displayName = source.name
                                // Size is reported only for regular files; a directory inside the
                                // roots keeps a null size.
                                size = source.takeIf { it.isFile }?.length()
                            }
                        }
                    }

                    // The MIME type is asked of the resolver for every scheme; an exception gives
                    // null.
                    val type = runCatching {
                        resolver.getType(uri)
                    }.getOrNull()
                    val head = if (!exposesBytes) {
                        ByteArray(0)
                    } else {
                        // Read failures, or a null stream, give an empty head instead of failing
                        // the whole call.
                        runCatching {
                            resolver.openInputStream(uri)?.use { input ->
                                val buffer = ByteArray(1024)
                                var total = 0
                                // read may return fewer bytes than asked, so the loop keeps
                                // filling until 1024 bytes arrive or the stream ends; a 300-byte
                                // file yields exactly 300.
                                while (total < buffer.size) {
                                    val read = input.read(buffer, total, buffer.size - total)
                                    if (read <= 0) break
                                    total += read
                                }
                                // copyOf trims the buffer so only the bytes actually read are
                                // encoded.
                                buffer.copyOf(total)
                            } ?: ByteArray(0)
                        }.getOrDefault(ByteArray(0))
                    }

                    mapOf(
                        "displayName" to displayName,
                        "size" to size?.toDouble(),
                        "mimeType" to type,
                        "headBase64" to Base64.encodeToString(head, Base64.NO_WRAP)
                    )
                }

                // Lists up to MAX_TREE_ROOTS managed directories, returning relative file and
                // folder paths per root; a root that is not a directory yields empty lists instead
                // of failing.
                AsyncFunction("listTrees", ListTreesInputsType, ListTreesMaxDepthType) { inputs: List<String>, maxDepth: Int ->
                    val startedAt = SystemClock.elapsedRealtime()
                    if (inputs.size !in 1..MAX_TREE_ROOTS) {
                        invalidOperation("Pass 1 to $MAX_TREE_ROOTS directories to list.")
                    }

                    var total = 0
                    // Depth is clamped to 0..12; 0 lists only a root's direct children, and 1 also
                    // lists the contents of those child folders.
                    val limit = maxDepth.coerceIn(0, MAX_TREE_DEPTH)
                    val trees = inputs.map { input ->
                        val root = managedFile(input)
                        val files = mutableListOf<Map<String, Any?>>()
                        val folders = mutableListOf<String>()
                        if (root.isDirectory) {
                            walkTree(root.path, root, "", limit, files, folders)
                        }
                        // The returned fileCount sums files across all roots and does not include
                        // folders.
                        total += files.size
                        mapOf(
                            "files" to files,
                            "folders" to folders
                        )
                    }
                    mapOf(
                        "trees" to trees,
                        "fileCount" to total,
                        "elapsedMs" to elapsedSince(startedAt)
                    )
                }

                // Copies or moves one file into a managed folder under a sanitized, collision-free
                // name, with collision "dash" choosing "name-2" over "name (2)".
                AsyncFunction("transferFile", TransferFileSourceType, TransferFileDirectoryType, TransferFilePreferredNameType, TransferFileMoveType, TransferFileCollisionType) { source: String, directory: String, preferredName: String, move: Boolean, collision: String ->
                    val startedAt = SystemClock.elapsedRealtime()
                    val targetDirectory = managedFile(directory)
                    if (targetDirectory.exists() && !targetDirectory.isDirectory) {
                        invalidOperation("A file already occupies the destination folder path.")
                    }
                    if (!targetDirectory.isDirectory && !targetDirectory.mkdirs()) {
                        invalidOperation("Could not create the destination folder.")
                    }

                    // Content URIs are resolved for copying only, since transferSource refuses
                    // move for them.
                    val transferSource = transferSource(source, move)
                    val sameDirectory = when (transferSource) {
                        is TransferSource.Local -> {
                            if (!transferSource.file.isFile) {
                                invalidOperation("The source file no longer exists.")
                            }
                            // targetDirectory is canonical, so the source parent is canonicalized
                            // too before the comparison.
                            transferSource.file.parentFile?.canonicalFile == targetDirectory
                        }
                        is TransferSource.Content -> false
                    }
                    // Copying into the source's own folder is allowed and produces a numbered
                    // duplicate; only moving there is refused.
                    if (sameDirectory && move) {
                        invalidOperation("The file is already in that folder.")
                    }

                    // The returned file already exists as an empty placeholder, created by
                    // reserveUniqueFile to claim its name.
                    val target = reserveUniqueFile(
                        directory = targetDirectory,
                        preferredName = safeFileName(preferredName),
                        dashSuffix = collision == "dash"
                    )
                    try {
                        // A local move first tries a rename onto the reserved placeholder; content
                        // sources and failed renames fall through to a copy.
                        val moved = move &&
                            transferSource is TransferSource.Local &&
                            transferSource.file.renameTo(target)
                        if (!moved) {
                            copyInto(transferSource, target)
                            // For a move done by copying, the original is deleted only after the
                            // copy completes, so both copies may briefly exist.
                            if (move && transferSource is TransferSource.Local) {
                                if (!transferSource.file.delete()) {
                                    throw IllegalArgumentException("The copy finished but the original could not be removed.")
                                }
                            }
                        }
                    } catch (failure: Throwable) {
                        // The partial target is removed unless this was a local source that no
                        // longer exists, because in that case the target may hold the only copy.
                        if (
                            target.exists() &&
                            (transferSource !is TransferSource.Local || transferSource.file.exists())
                        ) {
                            target.delete()
                        }
                        throw failure
                    }

                    // Unlike operationResult, this map also returns the final name and the
                    // target's modification time in milliseconds as a Double.
                    mapOf(
                        "operation" to if (move) "move" else "copy",
                        "name" to target.name,
                        "fileCount" to 1,
                        "directoryCount" to 0,
                        "bytes" to target.length(),
                        "modifiedAt" to target.lastModified().toDouble(),
                        "elapsedMs" to elapsedSince(startedAt)
                    )
                }

                buildModule()
            }
        } finally {
            Trace.endSection()
        }
    }

    /**
     * One validated batch entry: a canonical target inside the managed root and its UTF-8 content.
     */
    data class WriteRequest(
        val target: File,
        val bytes: ByteArray
    )

    /**
     * Pre-batch state of one target; previousBytes is null when the target was missing or not a
     * regular file.
     */
    data class FileSnapshot(
        val target: File,
        val existed: Boolean,
        val previousBytes: ByteArray?
    )

    /**
     * Two source kinds for copyInto: a confined local file, or a content URI read through the
     * content resolver.
     */
    sealed class TransferSource {
        data class Local(val file: File) : TransferSource()

        data class Content(val uri: Uri) : TransferSource()
    }

    /**
     * Classifies a source string: a content URI becomes Content, and anything else must resolve
     * under filesDir or, failing that, under cacheDir.
     */
    private fun transferSource(value: String, move: Boolean): TransferSource {
        if (value.isBlank()) {
            invalidOperation("Source URI must not be blank.")
        }
        val uri = Uri.parse(value)
        // Shared content is copy-only because the source cannot be deleted afterwards.
        if (uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) {
            if (move) {
                invalidOperation("Shared files can only be copied.")
            }
            return TransferSource.Content(uri)
        }
        // Any error from managedFile is caught so the cache check can be tried next; a path
        // outside both roots is left to printableCacheFile to reject.
        return TransferSource.Local(
            runCatching { managedFile(value) }.getOrNull() ?: printableCacheFile(value)
        )
    }

    /**
     * Writes the source's bytes into an existing target file, syncing before returning; only local
     * copies are checked against the source length.
     */
    private fun copyInto(source: TransferSource, target: File) {
        when (source) {
            is TransferSource.Local -> FileInputStream(source.file).use { input ->
                FileOutputStream(target).use { output ->
                    val inputChannel = input.channel
                    val outputChannel = output.channel
                    val size = inputChannel.size()
                    var copied = 0L
                    // transferTo may move fewer bytes than asked, so the loop advances by what
                    // each call reports; a zero result or an exception ends the loop.
                    while (copied < size) {
                        val transferred = runCatching {
                            inputChannel.transferTo(
                                copied,
                                size - copied,
                                outputChannel
                            )
                        }.getOrDefault(0L)
                        if (transferred <= 0) break
                        copied += transferred
                    }
                    // Fall back to a plain stream copy when transferTo stops early.
                    if (copied < size) {
                        // A FileInputStream shares its position with its channel, so setting the
                        // channel position makes the stream resume after the bytes already copied.
                        inputChannel.position(copied)
                        val buffer = ByteArray(NATIVE_FILE_BUFFER_SIZE)
                        while (copied < size) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            copied += read
                        }
                    }
                    output.fd.sync()
                    // For example, a 5,000-byte source that stops at 4,096 copied bytes is refused
                    // here instead of leaving a truncated file that looks complete.
                    if (copied != size || target.length() != size) {
                        throw IllegalArgumentException("The copy did not finish.")
                    }
                }
            }
            is TransferSource.Content -> {
                // Content streams have no known length here, so the copy runs to end of stream
                // with a 64 KiB buffer and no size check.
                openContent(source.uri).use { input ->
                    FileOutputStream(target).use { output ->
                        input.copyTo(output, NATIVE_FILE_BUFFER_SIZE)
                        output.fd.sync()
                    }
                }
            }
        }
    }

    /**
     * A provider that returns no stream is refused here so copyInto always receives an open
     * stream.
     */
    private fun openContent(uri: Uri): InputStream = context.contentResolver.openInputStream(uri)
        ?: invalidOperation("The shared file could not be opened.")

    @Synchronized
    private fun reserveUniqueFile(
        directory: File,
        preferredName: String,
        dashSuffix: Boolean
    ): File {
        // The extension is split at the first dot, so "archive.tar.gz" gives the stem "archive"
        // and the suffix ".tar.gz"; a leading dot at index 0 counts as part of the stem.
        val suffixIndex = preferredName.indexOf('.')
        val suffix = if (suffixIndex > 0) preferredName.substring(suffixIndex) else ""
        var stem = if (suffixIndex > 0) preferredName.substring(0, suffixIndex) else preferredName
        if (!dashSuffix) {
            // Drop an existing " (n)" so copies count up from the original name.
            val cleaned = stem.replace(COPY_SUFFIX, "")
            if (cleaned.isNotBlank()) {
                stem = cleaned
            }
        }
        // Existing names are compared lowercased, so "notes.txt" blocks "Notes.txt" even where the
        // file system is case-sensitive.
        val existing = directory.list()?.mapTo(HashSet(), String::lowercase)
            ?: throw IllegalArgumentException("Could not read the destination folder.")

        // The preferred name is tried exactly as given before any numbered variant.
        File(directory, preferredName).let { first ->
            if (preferredName.lowercase() !in existing && first.createNewFile()) {
                return first
            }
        }
        // Numbering starts at 2: with dashSuffix false, "Notes.txt" then "Notes (2).txt"; with it
        // true, "Notes.txt" then "Notes-2.txt", up to 9999.
        for (attempt in 2..MAX_NAME_ATTEMPTS) {
            val candidate = File(
                directory,
                if (dashSuffix) "$stem-$attempt$suffix" else "$stem ($attempt)$suffix"
            )
            if (candidate.name.lowercase() !in existing && candidate.createNewFile()) {
                return candidate
            }
        }
        throw IllegalStateException("Too many files share that name in the destination folder.")
    }

    /**
     * Sanitizes a caller-chosen file name, then shortens it to at most MAX_FILE_NAME_LENGTH
     * characters, keeping a short extension.
     */
    private fun safeFileName(value: String): String {
        // Path separators, reserved punctuation and control characters each become "-", and
        // leading and trailing dots are removed, so " a/b:c.txt. " becomes "a-b-c.txt".
        val name = value.trim()
            .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "-")
            .trim('.')
        // Names that end up empty after trimming are refused.
        if (name.isEmpty() || name == "." || name == "..") {
            invalidOperation("The file name is not valid.")
        }
        if (name.length <= MAX_FILE_NAME_LENGTH) return name

        val suffixIndex = name.indexOf('.')
        // A suffix of 16 characters or fewer from the first dot is kept: a 200-character name
        // ending ".pdf" becomes its first 176 characters plus ".pdf", exactly 180.
        val suffix = if (suffixIndex > 0 && name.length - suffixIndex <= 16) {
            name.substring(suffixIndex)
        } else ""
        return name.substring(0, (MAX_FILE_NAME_LENGTH - suffix.length).coerceAtLeast(1)) + suffix
    }

    /**
     * Recursively collects entries below rootPath into the shared lists, using "/"-joined paths
     * relative to the listed root.
     */
    private fun walkTree(
        rootPath: String,
        directory: File,
        prefix: String,
        depth: Int,
        files: MutableList<Map<String, Any?>>,
        folders: MutableList<String>
    ) {
        for (item in directory.listFiles().orEmpty()) {
            // The cap counts files and folders together per root; returning here ends only this
            // level, but each outer loop checks the cap again before adding more.
            if (files.size + folders.size >= MAX_TREE_ENTRIES) return
            // Hidden entries are skipped, including temporary and backup files left by writeBytes
            // and replaceWithTemporary.
            if (item.name.startsWith(".")) continue

            // Skip symbolic links and anything that resolves outside the root.
            val child = runCatching { item.canonicalFile }.getOrNull() ?: continue
            // A canonical path that differs from the absolute path marks a symbolic link or an
            // alias, and such entries are skipped along with anything outside the root.
            if (
                child.path != item.absoluteFile.path ||
                !child.path.startsWith("$rootPath${File.separator}")
            ) {
                continue
            }

            // For example, a file "a.json" inside folder "Proj" is reported as "Proj/a.json".
            val relative = if (prefix.isEmpty()) item.name else "$prefix/${item.name}"
            when {
                child.isDirectory -> {
                    folders += relative
                    // A folder is always listed, but its contents are read only while depth
                    // remains, so with depth 0 the folder name appears without its children.
                    if (depth > 0) walkTree(rootPath, child, relative, depth - 1, files, folders)
                }
                child.isFile -> files += mapOf(
                    "path" to relative,
                    "size" to child.length().toDouble(),
                    "modifiedAt" to child.lastModified().toDouble()
                )
            }
        }
    }

    /**
     * Limits shared by the batch, naming, tree and copy helpers.
     */
    private companion object {
        const val NATIVE_FILE_BUFFER_SIZE = 64 * 1024
        /**
         * 16 MiB, applied both to new batch content and to the existing bytes held for rollback.
         */
        const val MAX_BATCH_BYTES = 16L * 1024L * 1024L
        const val MAX_BATCH_FILES = 1_024
        const val MAX_FILE_NAME_LENGTH = 180
        /**
         * Upper bound for the numbered suffix tried in reserveUniqueFile.
         */
        const val MAX_NAME_ATTEMPTS = 9_999
        const val MAX_TREE_DEPTH = 12
        const val MAX_TREE_ENTRIES = 10_000
        const val MAX_TREE_ROOTS = 16
        /**
         * Matches a trailing space, parentheses and digits, such as " (12)", and nothing elsewhere
         * in the stem.
         */
        val COPY_SUFFIX = Regex(" \\(\\d+\\)$")
    }
}
