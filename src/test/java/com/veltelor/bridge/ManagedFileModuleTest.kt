/*
 * Robolectric tests for the ManagedFileModule bridge: writes, batches, renames, listing, PDF
 * commits, transfers, and the path rules that refuse requests. Each test starts a new MainActivity
 * and works under the canonical VelteLor folder in filesDir. call keeps the error so rejection
 * codes can be checked, while value fails on any error and casts the result to a map.
 */
package com.veltelor.bridge

import com.veltelor.pasao.MainActivity
import com.veltelor.pasao.StartRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ManagedFileModuleTest {
  private lateinit var activity: MainActivity
  private lateinit var root: File

  @Before
  fun start() {
    activity = StartRunner.launch().get()
    // The root is canonicalized, so each path built from it is already in resolved form.
    root = File(activity.filesDir, "VelteLor").canonicalFile
  }

  private fun call(function: String, vararg args: Any?) = StartRunner.call(activity, "ManagedFileModule", function, *args)

  private fun value(function: String, vararg args: Any?): Map<*, *> =
    call(function, *args).also { assertNull(it.error?.message, it.error) }.value as Map<*, *>

  @Test
  fun writesFilesDirectoriesAndBatches() {
    assertEquals(1, value("ensureDirectory", "$root/notes")["directoryCount"])
    assertEquals(4L, value("writeUtf8File", "file://$root/notes/a.txt", "hé!")["bytes"])
    assertEquals("hé!", File(root, "notes/a.txt").readText())
    val batch = """[{"uri":"$root/notes/b.txt","content":"b"},{"uri":"$root/notes/c.txt","content":"cc"}]"""
    // A batch is a JSON array of uri and content pairs, and fileCount counts the files written.
    assertEquals(2, value("writeUtf8Files", batch)["fileCount"])
    assertEquals("cc", File(root, "notes/c.txt").readText())
    val project = """[{"uri":"$root/Drafts/P/a.json","content":"{}"}]"""
    // Project files go in a named folder under Drafts, here P.
    value("writeUtf8Project", project)
    assertEquals("{}", File(root, "Drafts/P/a.json").readText())
    value("renameFile", "$root/notes/b.txt", "$root/notes/d.txt")
    assertTrue(File(root, "notes/d.txt").isFile)
    val trees = value("listTrees", listOf("$root/notes"), 2.0)
    // After the rename, notes holds a.txt, c.txt and d.txt, so the count is 3.
    assertEquals(3, trees["fileCount"])
  }

  @Test
  fun commitsPdfTransfersAndInspects() {
    val generated = File(activity.cacheDir, "print/out.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
    value("commitPdfFile", generated.path, "$root/docs/Report.PDF")
    assertEquals("%PDF-1.4", File(root, "docs/Report.PDF").readText())
    // transferFile takes the source path, the target folder and name, a move flag, and a collision
    // mode.
    val copied = value("transferFile", "$root/docs/Report.PDF", "$root/other", "Report.PDF", false, "dash")
    assertEquals("copy", copied["operation"])
    // Moving onto an existing Report.PDF with the dash mode gives a new name and removes the
    // source.
    val again = value("transferFile", "$root/docs/Report.PDF", "$root/other", "Report.PDF", true, "dash")
    assertEquals("move", again["operation"])
    assertFalse(again["name"] == "Report.PDF")
    assertFalse(File(root, "docs/Report.PDF").exists())
    val inspected = value("inspectContentUri", "file://$root/other/Report.PDF")
    assertTrue(inspected.toString(), inspected.isNotEmpty())
  }

  @Test
  fun pathRulesRejectWithCodes() {
    assertEquals("ERR_INVALID_OPERATION", call("writeUtf8File", "$root/../../shared_prefs/x.xml", "x").error?.code)
    assertEquals("ERR_INVALID_OPERATION", call("writeUtf8File", "https://example.com/a", "x").error?.code)
    assertEquals("ERR_INVALID_OPERATION", call("ensureDirectory", " ").error?.code)
    assertEquals("ERR_INVALID_OPERATION", call("commitPdfFile", "${activity.cacheDir}/none.pdf", "$root/a.pdf").error?.code)
    // files2 shares the text prefix of filesDir but is another folder, and it is refused.
    val sibling = activity.filesDir.path + "2/a.txt"
    assertEquals("ERR_INVALID_OPERATION", call("writeUtf8File", sibling, "x").error?.code)
    // The same uri twice in one batch is refused.
    val duplicate = """[{"uri":"$root/a.txt","content":"1"},{"uri":"$root/a.txt","content":"2"}]"""
    assertEquals("ERR_INVALID_OPERATION", call("writeUtf8Files", duplicate).error?.code)
    // A project file placed straight in Drafts, outside a named folder, fails with ERR_UNEXPECTED
    // rather than ERR_INVALID_OPERATION.
    assertEquals("ERR_UNEXPECTED", call("writeUtf8Project", """[{"uri":"$root/Drafts/a.json","content":"x"}]""").error?.code)
    // Passing a plain string where listTrees took a list, and an Int depth, fails the argument
    // cast.
    assertEquals("ERR_ARGUMENT_CAST", call("listTrees", "$root", 1).error?.code)
  }
}
