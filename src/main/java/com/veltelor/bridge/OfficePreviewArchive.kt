/*
 * Reads an xlsx, pptx or docx zip and returns a map from archive path to UTF-8 XML text for the
 * parts a preview needs, or null when the file is missing, empty or over its format's size limit.
 * read first scans the entries, keeping only preview-relevant names and enforcing count and size
 * limits. It then reads the workbook or presentation metadata, which selectedPaths and slideOrder
 * use to choose the sheets or slides to keep, and for pptx it adds linked speaker notes. Last, it
 * reads the remaining entries through readEntry, which checks each entry's real length and CRC
 * against its zip header. Nothing is kept between calls.
 */
package com.veltelor.bridge

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.regex.Pattern
import java.util.zip.CRC32
import java.util.zip.CheckedInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import unnamed.ModuleLogger

internal object OfficePreviewArchive {
    private val worksheet = Regex("^xl/worksheets/[^/]+\\.xml$")
    /**
     * Group 1 captures the slide number that slideNumber sorts by; unlike worksheet, these path
     * patterns ignore case.
     */
    private val slide = Regex("^ppt/slides/slide([0-9]+)\\.xml$", RegexOption.IGNORE_CASE)
    private val slideRels = Regex("^ppt/slides/_rels/slide[0-9]+\\.xml\\.rels$", RegexOption.IGNORE_CASE)
    private val notesSlide = Regex("^ppt/notesSlides/notesSlide[0-9]+\\.xml$", RegexOption.IGNORE_CASE)
    private val fallbackSheet = Regex("^xl/worksheets/sheet[0-9]+\\.xml$", RegexOption.IGNORE_CASE)
    /**
     * Tag patterns match an opening tag up to its first '>', and the attribute patterns below pull
     * values out of that tag text.
     */
    private val relationshipTag = Regex("<Relationship\\b[^>]*>")
    private val sheetTag = Regex("<sheet\\b[^>]*>")
    private val slideIdTag = Regex("<p:sldId\\b[^>]*>")
    private val leadingSlashes = Regex("^/+")
    private val attrId = attributeRegex("Id")
    private val attrTarget = attributeRegex("Target")
    private val attrRid = attributeRegex("r:id")
    private val attrType = attributeRegex("Type")

    private const val MAX_SHEET_ROWS = 400
    private const val MAX_SLIDES = 400
    private const val MAX_RETAINED_SLIDES = 200
    private const val MAX_ARCHIVE_BYTES = 8_000_000L
    private const val MAX_PPTX_ARCHIVE_BYTES = 64_000_000L
    private const val MAX_ENTRY_BYTES = 2_000_000L
    private const val MAX_XML_BYTES = 8_000_000L
    private const val WORKBOOK = "xl/workbook.xml"
    private const val RELATIONSHIPS = "xl/_rels/workbook.xml.rels"
    private const val SHARED_STRINGS = "xl/sharedStrings.xml"
    private const val PRESENTATION = "ppt/presentation.xml"
    private const val PRESENTATION_RELS = "ppt/_rels/presentation.xml.rels"
    private const val ROW_CLOSE = "</row>"

    // Adds the notes slide linked from each retained slide while the total size stays within the byte budget.
    private fun addSpeakerNotes(archive: ZipFile, entries: Map<String, ZipEntry>, retained: LinkedHashSet<String>, selected: MutableMap<String, String>, persisted: MutableSet<String>) {
        // The running estimate starts from the character length of XML already read plus the
        // declared sizes of the retained slides, and shares MAX_ARCHIVE_BYTES as its budget.
        var estimated = selected.values.sumOf { it.length.toLong() } + retained.sumOf { entries.getValue(it).size }

        for (slidePath in retained.toList()) {
            // For example, ppt/slides/slide3.xml maps to ppt/slides/_rels/slide3.xml.rels.
            val notesRelationships = "${slidePath.substringBeforeLast('/')}/_rels/${slidePath.substringAfterLast('/')}.rels"
            val relationshipEntry = entries[notesRelationships] ?: continue
            // Break rather than continue, so once the budget is exceeded no later slide gets notes
            // either.
            if (estimated + relationshipEntry.size > MAX_ARCHIVE_BYTES) break
            estimated += relationshipEntry.size
            val relationshipXml = readEntry(archive, relationshipEntry, selected = true)
            selected[notesRelationships] = relationshipXml
            // Marking it persisted keeps read from reading this relationship file a second time.
            persisted += notesRelationships

            // Only the first Relationship whose Type ends with /notesSlide is used.
            val match = relationshipTag.findAll(relationshipXml).firstOrNull { tag ->
                attribute(tag.value, attrType).endsWith("/notesSlide", ignoreCase = false)
            } ?: continue
            val target = attribute(match.value, attrTarget).trim().replace('\\', '/')
            if (target.isEmpty()) continue

            val notesPath: String
            if (target.startsWith("/")) {
                notesPath = target.drop(1)
            } else {
                val slideDirectory = "${slidePath.substringBeforeLast('/')}/"
                // For example, ppt/slides/ with ../notesSlides/notesSlide3.xml resolves to
                // ppt/notesSlides/notesSlide3.xml; a target that is not a valid URI skips this
                // slide.
                val resolved = runCatching { URI(slideDirectory).resolve(target).normalize().path }.getOrNull() ?: continue
                notesPath = resolved
            }

            // The notes file must be one of the scanned entries, so it must match the notesSlide
            // pattern.
            val notesEntry = entries[notesPath] ?: continue
            if (estimated + notesEntry.size > MAX_ARCHIVE_BYTES) break
            estimated += notesEntry.size
            // Notes added here are read with the slides later in read.
            retained += notesPath
        }
    }

    @JvmStatic
    fun archiveLimit(format: String): Long = if (format == "pptx") MAX_PPTX_ARCHIVE_BYTES else MAX_ARCHIVE_BYTES

    private fun attribute(tag: String, pattern: Regex): String {
        val match = pattern.find(tag) ?: return ""
        // Group 1 holds a double-quoted value and group 2 a single-quoted one. Only these five
        // named entities are decoded, and &amp; goes last, so &amp;lt; becomes &lt; rather than <.
        val raw = match.groupValues[1].ifEmpty { match.groupValues[2] }
        return raw.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'")
    }

    /**
     * The name must start the tag text or follow whitespace and be followed by '=', so Id does not
     * match inside r:Id and Target does not match TargetMode.
     */
    private fun attributeRegex(name: String) = Regex("""(?:^|\s)${Pattern.quote(name)}\s*=\s*(?:"([^"]*)"|'([^']*)')""")

    private fun isPreviewEntry(path: String, format: String) = when (format) {
        "xlsx" -> path == WORKBOOK || path == RELATIONSHIPS || path == SHARED_STRINGS || worksheet.matches(path)
        "pptx" -> path == PRESENTATION || path == PRESENTATION_RELS || slide.matches(path) || slideRels.matches(path) || notesSlide.matches(path)
        "docx" -> path == "word/document.xml"
        else -> false
    }

    @JvmStatic
    @JvmOverloads
    fun leadingRows(xml: String, limit: Int = MAX_SHEET_ROWS): String {
        if (limit <= 0) return xml
        var end = -1
        var rowStart = 0
        repeat(limit) {
            end = xml.indexOf(ROW_CLOSE, rowStart)
            if (end < 0) return xml
            rowStart = end + ROW_CLOSE.length
        }
        if (xml.indexOf("<row", rowStart) < 0) return xml
        val root = xml.substring(0, rowStart)
        return "$root</sheetData></worksheet>"
    }

    private fun metadataPaths(format: String) = when (format) {
        "xlsx" -> listOf(WORKBOOK, RELATIONSHIPS, SHARED_STRINGS)
        "pptx" -> listOf(PRESENTATION, PRESENTATION_RELS)
        else -> emptyList()
    }

    /**
     * Resolves a relationship target against baseDirectory. With xl/, worksheets/sheet1.xml
     * becomes xl/worksheets/sheet1.xml, and /xl/worksheets/sheet2.xml loses its leading slashes. A
     * .. that climbs above the root, or an empty result, gives null.
     */
    private fun normalizeArchivePath(baseDirectory: String, target: String): String? {
        var path = target.trim().replace('\\', '/')
        if (path.isEmpty()) return null
        path = when {
            path.startsWith("/") -> leadingSlashes.replaceFirst(path, "")
            path.startsWith(baseDirectory) -> path
            else -> "$baseDirectory$path"
        }
        val parts = ArrayDeque<String>()
        path.split('/').forEach { part ->
            when (part) {
                "", "." -> {}
                ".." -> {
                    if (parts.isEmpty()) return null
                    parts.removeLast()
                }
                else -> parts.addLast(part)
            }
        }
        return parts.joinToString("/").takeIf(String::isNotEmpty)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun read(source: File, format: String): Map<String, String>? {
        // The size check uses the archive limit for the format, which is larger for pptx.
        if (!source.isFile || source.length() <= 0 || source.length() > archiveLimit(format)) {
            ModuleLogger.warn("This Office file is too large or unavailable for a built-in preview.")
            return null
        }
        return ZipFile(source).use { archive ->
            val entries = LinkedHashMap<String, ZipEntry>()
            var entryCount = 0
            var declaredBytes = 0L

            for (entry in archive.entries()) {
                // Every entry counts toward the 4096 cap, including directories and entries that
                // are skipped.
                if (++entryCount > 4096) throw IllegalArgumentException("This Office file contains too many archive entries.")
                if (entry.isDirectory || !isPreviewEntry(entry.name, format)) continue
                // The pptx allowance of 1202 covers a slide, its relationships and its notes for
                // each of 400 slides, plus the two presentation files.
                val entryLimit = if (format == "pptx") MAX_SLIDES * 3 + 2 else 64
                if (entries.size >= entryLimit || entries.containsKey(entry.name)) {
                    throw IllegalArgumentException("This Office file contains too many or duplicate preview entries.")
                }
                // An unknown declared size of -1 falls outside the range and is rejected.
                if (entry.size !in 0..MAX_ENTRY_BYTES) throw IllegalArgumentException("An Office preview section is too large.")
                declaredBytes += entry.size
                // pptx skips this running total and relies on the file size limit and the later
                // slide and notes budgets.
                if (format != "pptx" && declaredBytes > MAX_ARCHIVE_BYTES) throw IllegalArgumentException("This Office file is too large for a built-in preview.")
                entries[entry.name] = entry
            }

            val selected = LinkedHashMap<String, String>()
            val persisted = LinkedHashSet<String>()
            // Metadata is read first because selectedPaths needs its text to choose sheets and
            // slides.
            metadataPaths(format).forEach { path ->
                entries[path]?.let {
                    selected[path] = readEntry(archive, it, selected = true)
                    persisted += path
                }
            }
            val retained = LinkedHashSet(selectedPaths(entries, selected, format))
            if (format == "pptx") addSpeakerNotes(archive, entries, retained, selected, persisted)
            // pptx reads only retained parts. Other formats read every scanned entry, so
            // unretained sheets are still checked for size and CRC but their text is dropped.
            val selectedEntries: Map<String, ZipEntry> = if (format == "pptx") retained.associateWith { entries.getValue(it) } else entries
            selectedEntries.forEach { (path, entry) ->
                if (path !in persisted) {
                    val content = readEntry(archive, entry, path in retained)
                    if (path in retained) selected[path] = when (format) {
                        "xlsx" -> leadingRows(content)
                        else -> content
                    }
                }
            }
            selected
        }
    }

    @Throws(IOException::class)
    private fun readEntry(archive: ZipFile, entry: ZipEntry, selected: Boolean): String {
        // Without an output buffer, the entry is still streamed to verify its size and checksum.
        val output = if (selected) ByteArrayOutputStream() else null
        CheckedInputStream(archive.getInputStream(entry), CRC32()).use { input ->
            val buffer = ByteArray(8192)
            var size = 0L
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead < 0) break
                size += bytesRead
                // Stops as soon as the bytes read pass the declared size, without reading the
                // rest.
                if (size > entry.size || size > MAX_ENTRY_BYTES) throw IllegalArgumentException("This Office file is too large for a built-in preview.")
                output?.write(buffer, 0, bytesRead)
            }
            if (size != entry.size || input.checksum.value != entry.crc) {
                throw IllegalArgumentException("An Office preview section is damaged.")
            }
        }
        // Unselected entries give an empty string.
        return output?.toString(Charsets.UTF_8.name()).orEmpty()
    }

    private fun selectedPaths(entries: Map<String, ZipEntry>, xml: Map<String, String>, format: String): Set<String> {
        val wanted = when (format) {
            "xlsx" -> {
                // Maps each relationship Id to its normalized path under xl/; entries missing an
                // Id or a usable path are dropped.
                val targets = xml[RELATIONSHIPS].orEmpty().let { text ->
                    relationshipTag.findAll(text).mapNotNull { match ->
                        val id = attribute(match.value, attrId)
                        val path = normalizeArchivePath("xl/", attribute(match.value, attrTarget))
                        if (id.isEmpty() || path == null) null else id to path
                    }.toMap(LinkedHashMap())
                }
                // Sheets are taken in workbook order and must exist as worksheet entries. If none
                // do, sheetN.xml entries are used in archive order, and only the first four are
                // kept either way.
                val names = sheetTag.findAll(xml[WORKBOOK].orEmpty())
                    .mapNotNull { match -> targets[attribute(match.value, attrRid)] }
                    .filter { it in entries && worksheet.matches(it) }.distinct().toList()
                    .ifEmpty {
                        entries.keys.filter(fallbackSheet::matches)
                    }
                names.take(4)
            }
            "pptx" -> {
                val slides = LinkedHashSet<String>()
                var estimated = xml.values.sumOf { it.length.toLong() }
                for (path in slideOrder(entries, xml)) {
                    val size = entries.getValue(path).size
                    // Stops at 200 slides or once the running size estimate passes MAX_XML_BYTES,
                    // whichever comes first.
                    if (slides.size >= MAX_RETAINED_SLIDES) break
                    estimated += size
                    if (estimated > MAX_XML_BYTES) break
                    slides += path
                }
                slides
            }
            else -> entries.keys
        }
        return wanted.toCollection(LinkedHashSet())
    }

    /**
     * Paths that do not match get Long.MAX_VALUE and sort last; numeric sorting puts slide10 after
     * slide2.
     */
    private fun slideNumber(path: String): Long = slide.matchEntire(path)?.groupValues?.get(1)?.toLongOrNull() ?: Long.MAX_VALUE

    private fun slideOrder(entries: Map<String, ZipEntry>, xml: Map<String, String>): List<String> {
        val physical = entries.keys.filter(slide::matches)
        val targets = xml[PRESENTATION_RELS].orEmpty().let { text ->
            relationshipTag.findAll(text).mapNotNull { match ->
                val target = attribute(match.value, attrTarget).replace('\\', '/').takeIf(String::isNotEmpty) ?: return@mapNotNull null
                // A relative target is joined to ppt/ without normalization, so one that climbs
                // with .. fails the slide pattern and is filtered out below.
                val path = if (target.startsWith("/")) target.drop(1) else "ppt/$target"
                attribute(match.value, attrId).takeIf(String::isNotEmpty)?.let { it to path }
            }.toMap(LinkedHashMap())
        }
        val ordered = slideIdTag.findAll(xml[PRESENTATION].orEmpty()).asSequence()
            .mapNotNull { match -> targets[attribute(match.value, attrRid)] }
            .filter { it in entries && slide.matches(it) }.distinct().toList()
        // Slides listed in presentation.xml come first in that order, followed by unlisted slide
        // files sorted by number.
        return ordered + physical.filterNot(ordered::contains).sortedBy(::slideNumber)
    }
}
