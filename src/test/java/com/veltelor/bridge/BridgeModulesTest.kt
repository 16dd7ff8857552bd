/*
 * Robolectric tests that drive the app's native bridge modules through StartRunner and check both
 * returned values and error messages. Each test starts MainActivity afresh in start(), which also
 * records each event passed to the registry listener into events, so tests can assert on pushed
 * events as well as on return values. call returns the raw result with its error, value fails the
 * test on any error, and idle drains the main looper so posted work runs before assertions. Some
 * tests change emulated state such as the install grant, and they undo it before finishing.
 */
package com.veltelor.bridge

import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.widget.EditText
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import com.facebook.react.uimanager.util.ReactFindViewUtil
import com.veltelor.pasao.MainActivity
import com.veltelor.pasao.StartRunner
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSystemClock
import host.HostPackageManager

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class BridgeModulesTest {
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var activity: MainActivity
  /**
   * Each event is stored as a pair of its name and body. JUnit makes a new instance for each test,
   * so the list starts empty every time.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

  @Before
  fun start() {
    controller = StartRunner.launch()
    activity = controller.get()
    activity.reactHost.appContext.registry.addListener { _, event, body -> events += event to body }
  }

  private fun call(module: String, function: String, vararg args: Any?) = StartRunner.call(activity, module, function, *args)

  /**
   * When the call reports an error, the test fails with the error's message as the assertion text,
   * before the value is used.
   */
  private fun value(module: String, function: String, vararg args: Any?): Any? =
    call(module, function, *args).also { assertNull(it.error?.message, it.error) }.value

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun apkInstallerReportsVersionHashesAndRefusesMismatches() {
    // Numbers come back as Double, so version code 1 is compared as 1.0.
    assertEquals(mapOf("versionName" to "1.0.0", "versionCode" to 1.0), value("ApkInstallerModule", "installedVersion"))
    assertEquals(false, value("ApkInstallerModule", "canRequestPackageInstalls"))
    // Opening the install-permission settings shows up as the next activity started on the shadow
    // application.
    value("ApkInstallerModule", "openInstallPermissionSettings")
    assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.application).nextStartedActivity?.action)
    val apk = File(activity.filesDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    val sha = "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81"
    assertEquals(sha, value("ApkInstallerModule", "sha256", "file://${apk.path}"))
    // A digest that differs from the file's own fails the checksum, even though the file is not an
    // APK, so the checksum is checked before the package is parsed.
    val mismatch = call("ApkInstallerModule", "installVerifiedApk", "file://${apk.path}", activity.packageName, "1.0", 1.0, "0".repeat(64), 3.0)
    assertEquals("The update checksum does not match.", mismatch.error?.message)
    // With the right digest, the same three bytes pass the checksum and then fail as an Android
    // package.
    val notApk = call("ApkInstallerModule", "installVerifiedApk", "file://${apk.path}", activity.packageName, "1.0", 1.0, sha, 3.0)
    assertEquals("The downloaded update is not a valid Android package.", notApk.error?.message)
  }

  @Test
  fun apkInstallerInstallsOnlyUpdatesSignedLikeTheInstalledApp() {
    // Two APKs are signed with separate keys. The installed app's signing info is set to the key
    // of signed, so only that APK should be accepted.
    val dir = File(activity.cacheDir, "apks").apply { mkdirs() }
    val signed = signedApk(dir, "a")
    val other = signedApk(dir, "b")
    val packageManager = shadowOf(activity.packageManager)
    packageManager.getInternalMutablePackageInfo(activity.packageName).signingInfo = HostPackageManager.signingInfo(signed)
    // The helper computes the digest first and passes the file length as a Double, so only the APK
    // and the version code vary between calls.
    fun install(apk: File, versionCode: Double) = call("ApkInstallerModule", "installVerifiedApk", "file://${apk.path}",
      activity.packageName, "2.0", versionCode, value("ApkInstallerModule", "sha256", apk.path), apk.length().toDouble())
    // Without the unknown-sources grant, the call returns false and opens the permission settings
    // instead of installing.
    assertEquals(false, install(signed, 7.0).value)
    assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.application).nextStartedActivity?.action)
    packageManager.setCanRequestPackageInstalls(true)
    // With the grant, the installer is launched as a VIEW of a content URI with the APK MIME type,
    // not a file URI.
    assertEquals(true, install(signed, 7.0).value)
    val installer = shadowOf(activity.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("content", installer.data?.scheme)
    assertEquals("application/vnd.android.package-archive", installer.type)
    // A matching digest and version code do not let an APK signed with another key pass.
    assertTrue(install(other, 7.0).error!!.message!!.startsWith("This update uses a different signing key."))
    // signedApk writes version code 7, so claiming 8 fails the metadata check.
    assertEquals("The update version code does not match its release metadata.", install(signed, 8.0).error?.message)
    // Robolectric keeps this grant from one test to the next.
    packageManager.setCanRequestPackageInstalls(false)
  }

  @Test
  fun apkInstallerDownloadsOnlyTrustedUrls() {
    // A path that contains .. is refused, and the call returns null rather than an error.
    assertNull(value("ApkInstallerModule", "startUpdateDownload", "https://github.com/example-owner/app-assets/releases/../x.apk", "a.apk", "", ""))
    // Plain http to a loopback address is refused the same way.
    assertNull(value("ApkInstallerModule", "startUpdateDownload", "http://127.0.0.1/example-owner/app-assets/releases/x.apk", "a.apk", "", ""))
    val source = "https://github.com/example-owner/app-assets/releases/v2/app.apk"
    // The requested name ../app.apk is kept inside the Download folder as ..-app.apk: its slash is
    // replaced, so the file cannot climb out of the folder.
    val started = value("ApkInstallerModule", "startUpdateDownload", source, "../app.apk", "", "") as Map<*, *>
    assertEquals("pending", started["status"])
    assertEquals(source, started["sourceUri"])
    assertEquals("FlowELMS update", started["title"])
    assertTrue(started["localUri"] as String, (started["localUri"] as String).endsWith("/Download/..-app.apk"))
    // Querying by the returned id gives back the same map as the start call.
    assertEquals(started, value("ApkInstallerModule", "queryUpdateDownload", started["id"]))
    assertEquals("missing", (value("ApkInstallerModule", "queryUpdateDownload", -1.0) as Map<*, *>)["status"])
    // Removing reports how many downloads went, 1 here. Afterwards the id reads as missing, and a
    // NaN id removes 0.
    assertEquals(1, value("ApkInstallerModule", "removeUpdateDownload", started["id"]))
    assertEquals("missing", (value("ApkInstallerModule", "queryUpdateDownload", started["id"]) as Map<*, *>)["status"])
    assertEquals(0, value("ApkInstallerModule", "removeUpdateDownload", Double.NaN))
  }

  @Test
  fun codeIntentFindsTargetsAndOpensJavaFiles() {
    // Blank package names are dropped from the answer. Unknown ones come back with installed
    // false, in input order.
    val targets = value("CodeIntentModule", "getInstalledJavaTargets",
      listOf(mapOf("packageName" to activity.packageName), mapOf("packageName" to "org.absent"), mapOf("packageName" to " "))) as List<*>
    assertEquals(listOf(mapOf("packageName" to activity.packageName, "installed" to true),
      mapOf("packageName" to "org.absent", "installed" to false)), targets)
    // Only content URIs are accepted. The started VIEW intent targets the given package with the
    // Java source MIME type, while a file URI fails with a message.
    val request = mapOf("packageName" to "org.editor", "uri" to "content://com.veltelor.pasao.fileprovider/files/A.java")
    value("CodeIntentModule", "openJavaFile", request)
    val started = shadowOf(activity.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("org.editor", started.`package`)
    assertEquals("text/x-java-source", started.type)
    assertEquals("Only shared content URIs can be opened in external Java apps.",
      call("CodeIntentModule", "openJavaFile", request + ("uri" to "file:///a.java")).error?.message)
  }

  @Test
  fun debugLogAppendsListsAndClears() {
    // append returns the log file's path and writes the line followed by a newline.
    val path = value("VelteLorDebugLog", "append", "log-a.jsonl", "{\"a\":1}") as String
    assertEquals("{\"a\":1}\n", File(path).readText())
    // A name that holds .. is not used; the line goes to log-invalid.jsonl instead.
    assertTrue((value("VelteLorDebugLog", "append", "../log-b.jsonl", "x") as String).endsWith("log-invalid.jsonl"))
    // A line one character over 256 * 1024 is refused with null and is not written.
    assertNull(value("VelteLorDebugLog", "append", "log-a.jsonl", "x".repeat(256 * 1024 + 1)))
    assertEquals(File(activity.filesDir, "debug").absolutePath, value("VelteLorDebugLog", "getDirectory"))
    // Two files remain, log-a and log-invalid, so clear also reports 2.
    assertEquals(2, (value("VelteLorDebugLog", "list") as List<*>).size)
    assertEquals(2, value("VelteLorDebugLog", "clear"))
  }

  @Test
  fun deviceIdentityAnswersAndReportsNavigationChanges() {
    // ANDROID_ID is set through Secure settings, and getDeviceUniqueId returns it unchanged.
    android.provider.Settings.Secure.putString(activity.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "abc123")
    assertEquals("abc123", value("DeviceIdentityModule", "getDeviceUniqueId"))
    val info = value("DeviceIdentityModule", "getAndroidNavigationInfo") as Map<*, *>
    assertEquals(false, info["tablet"])
    // The onAndroidNavigationChanged event only appears after idle drains the main looper
    // following the navigation_mode change.
    android.provider.Settings.Secure.putInt(activity.contentResolver, "navigation_mode", 2)
    idle()
    assertTrue(events.toString(), events.any { it.first == "onAndroidNavigationChanged" })
  }

  @Test
  fun filePickerCompletesWithManagedFilesOnly() {
    val results = mutableListOf<Pair<Int, Intent?>>()
    // Before setEnabled, intercept leaves the callback uncalled and sends no event.
    ElmsFilePickerModule.intercept(activity, Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"), null), 1) { code, data -> results += code to data }
    assertTrue(results.isEmpty() && events.isEmpty())
    value("ElmsFilePickerModule", "setEnabled", true)
    // Extensions are matched without regard to case, and a name without an extension falls back to
    // application/octet-stream.
    assertEquals(listOf("application/pdf", "application/octet-stream"), value("ElmsFilePickerModule", "mimeTypesForNames", listOf("Report.PDF", "noext")))
    val chooser = Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"), null)
    // Once enabled, intercept takes the chooser and emits one event whose requestId ties the later
    // calls to this request.
    assertTrue(ElmsFilePickerModule.intercept(activity, chooser, 1) { code, data -> results += code to data })
    val id = events.single().second!!["requestId"] as String
    val outside = File(activity.filesDir, "secret.pdf").apply { writeText("x") }
    // A file directly in filesDir lies outside the managed folders, so the selection is ignored
    // and the callback stays uncalled.
    value("ElmsFilePickerModule", "completeSelection", id, listOf("file://${outside.path}"))
    assertTrue(results.isEmpty())
    // A file under VelteLor/Exports completes the request with RESULT_OK and a content URI in
    // place of the file path.
    val saved = File(activity.filesDir, "VelteLor/Exports/a.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF") }
    value("ElmsFilePickerModule", "completeSelection", id, listOf("file://${saved.path}"))
    assertEquals(android.app.Activity.RESULT_OK, results.single().first)
    assertEquals("content", results.single().second!!.data!!.scheme)
    // A second request can instead hand over to the system chooser, which is started for a result.
    ElmsFilePickerModule.intercept(activity, chooser, 1) { code, data -> results += code to data }
    value("ElmsFilePickerModule", "openSystemPicker", events.last().second!!["requestId"])
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
  }

  @Test
  fun uploadPolicyMatchesAcceptRulesAndManagedFolders() {
    // The accept entry is one comma-separated string. The extension matches regardless of case,
    // and the ; q=1 parameter on the MIME type does not stop image or pdf matching.
    assertTrue(ElmsUploadFilePolicy.accepts("a.PDF", "application/pdf; q=1", listOf(".pdf, image/*")))
    assertTrue(ElmsUploadFilePolicy.accepts("a.png", "image/png", listOf(".pdf, image/*")))
    assertFalse(ElmsUploadFilePolicy.accepts("a.txt", "text/plain", listOf(".pdf, image/*")))
    // A blank accept list accepts any file.
    assertTrue(ElmsUploadFilePolicy.accepts("a.txt", "text/plain", listOf(" ")))
    val files = activity.filesDir
    val hidden = File(files, "VelteLor/Drafts/.cache/a.pdf").apply { parentFile!!.mkdirs(); writeText("x") }
    val draft = File(files, "VelteLor/Drafts/a.pdf").apply { writeText("x") }
    // A file under a dot-named folder is refused, even inside Drafts.
    assertNull(ElmsUploadFilePolicy.requireManagedFile(files, hidden.path))
    // A path that climbs out of Drafts with .. is refused, and an accepted path comes back as its
    // canonical file.
    assertNull(ElmsUploadFilePolicy.requireManagedFile(files, "${draft.path}/../../Other/a.pdf"))
    assertEquals(draft.canonicalFile, ElmsUploadFilePolicy.requireManagedFile(files, draft.path))
  }

  @Test
  fun keyboardImageCopiesReceivedImagesAndSendsEvents() {
    // attach looks the view up by the given tag, so an id with no view gives false.
    val edit = EditText(activity).apply { id = 4242 }
    activity.rootView.addView(edit)
    assertEquals(true, value("KeyboardImageModule", "attach", 4242))
    assertEquals(false, value("KeyboardImageModule", "attach", 999))
    val image = File(activity.cacheDir, "k.png").apply {
      val bitmap = android.graphics.Bitmap.createBitmap(3, 2, android.graphics.Bitmap.Config.ARGB_8888)
      outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }
    val clip = ClipData("img", arrayOf("image/png"), ClipData.Item(Uri.fromFile(image)))
    ViewCompat.performReceiveContent(edit, ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD).build())
    // The test waits up to about two seconds, in 20 ms steps with a looper drain after each,
    // because the event has not arrived when performReceiveContent returns.
    repeat(100) { if (events.isEmpty()) { Thread.sleep(20); idle() } }
    val body = events.single { it.first == "onKeyboardImage" }.second!!
    assertEquals(4242, body["viewTag"])
    // The width comes from the received image, which was created 3 by 2.
    assertEquals(3, body["width"])
    value("KeyboardImageModule", "detach", 4242)
  }

  @Test
  fun liquidGlassAnswersAndSetsViewProps() {
    // At the tested API level, 35, the module reports support.
    assertEquals(true, value("VelteLorLiquidGlass", "isSupported"))
    assertEquals(35, value("VelteLorLiquidGlass", "getApiLevel"))
    val registry = activity.reactHost.appContext.registry
    val source = registry.createView("LiquidGlassSourceView", activity)
    activity.rootView.addView(source)
    // The source view is registered under nativeID page, which the backdrop then names in
    // sourceNativeId.
    registry.updateProps("LiquidGlassSourceView", source, mapOf("nativeID" to "page"))
    val glass = registry.createView("LiquidGlassBackdropView", activity) as LiquidGlassBackdropView
    activity.rootView.addView(glass)
    registry.updateProps("LiquidGlassBackdropView", glass, mapOf("blurRadius" to 30, "sourceNativeId" to "page",
      "optics" to listOf(0.4, 0.1), "tintColor" to null, "overWebView" to true))
    // The module definition declares 16 props for the backdrop view.
    assertEquals(16, registry.definition("VelteLorLiquidGlass")!!.views["LiquidGlassBackdropView"]!!.props.size)
    assertEquals(source, ReactFindViewUtil.findView(activity.rootView, "page"))
    idle()
    // A string for the numeric blurRadius fails the prop cast with ERR_ARGUMENT_CAST.
    val error = runCatching { registry.updateProps("LiquidGlassBackdropView", glass, mapOf("blurRadius" to "wide")) }.exceptionOrNull()
    assertEquals("ERR_ARGUMENT_CAST", (error as expo.modules.kotlin.exception.CodedException).code)
  }

  @Test
  fun notificationAccountRoutesMessagesToTheRetainedRecipient() {
    // The retained recipient is a while the active one is b, so a message for a posts nothing.
    value("FlowElmsNotificationAccount", "retainPushRecipient", "a")
    value("FlowElmsNotificationAccount", "setPushRecipient", "b")
    val service = org.robolectric.Robolectric.setupService(ScopedFirebaseMessagingService::class.java)
    val message = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("accountId", "a").putExtra("title", "Hi")
    service.onStartCommand(message, 0, 1)
    val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
    assertEquals(0, notifications.size())
    // Setting the recipient to a with spaces around it matches a, so the same message now posts
    // one notification.
    value("FlowElmsNotificationAccount", "setPushRecipient", " a ")
    service.onStartCommand(message, 0, 2)
    assertEquals(1, notifications.size())
    // Retaining another account clears the notification already shown.
    value("FlowElmsNotificationAccount", "retainPushRecipient", "c")
    assertEquals(0, notifications.size())
  }

  @Test
  fun officePreviewReadsZipEntries() {
    val docx = File(activity.cacheDir, "a.docx")
    ZipOutputStream(docx.outputStream()).use {
      // The archive has one XML part and one binary part, and only the XML comes back, keyed by
      // entry name.
      it.putNextEntry(ZipEntry("word/document.xml")); it.write("<w:document>Hello</w:document>".toByteArray()); it.closeEntry()
      it.putNextEntry(ZipEntry("word/media/x.bin")); it.write(ByteArray(10)); it.closeEntry()
    }
    // The format is matched regardless of case, while odt gets null.
    val preview = value("OfficePreviewModule", "readPreviewXml", "file://${docx.path}", "DOCX") as Map<*, *>
    assertEquals(mapOf("word/document.xml" to "<w:document>Hello</w:document>"), preview)
    assertNull(value("OfficePreviewModule", "readPreviewXml", "file://${docx.path}", "odt"))
    // A URI that is neither file nor content fails with an error rather than null.
    assertEquals("Unsupported Office file URI.", call("OfficePreviewModule", "readPreviewXml", "http://x/a.docx", "docx").error?.message)
    ZipOutputStream(docx.outputStream()).use {
      // Level 0 stores the 9,000,000-byte entry uncompressed, so the archive is large, and reading
      // it through the app's content provider yields null.
      it.setLevel(0); it.putNextEntry(ZipEntry("word/media/big.bin")); it.write(ByteArray(9_000_000)); it.closeEntry()
    }
    assertNull(value("OfficePreviewModule", "readPreviewXml", "content://com.veltelor.pasao.fileprovider/cache/a.docx", "docx"))
  }

  @Test
  fun shakeSendsEventsOnlyInForeground() {
    // An accelerometer has to be registered before setEnabled so the module has a sensor to listen
    // to.
    val sensors = activity.getSystemService(SensorManager::class.java)
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    value("ShakeModule", "setEnabled", true)
    assertTrue(shadowOf(sensors).listeners.isNotEmpty())
    // The clock is moved forward five seconds before the readings are sent.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
    val sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    // Three readings of 30 along x produce exactly one onShake event, not one per reading.
    repeat(3) {
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(30f, 0f, 0f)).build())
    }
    assertEquals(listOf("onShake"), events.map { it.first })
    // Pausing the activity unregisters the sensor listener.
    controller.pause()
    assertTrue(shadowOf(sensors).listeners.isEmpty())
  }

  @Test
  fun themeRevealMeasuresAndFinishesCaptures() {
    val target = android.view.View(activity).apply { id = 777 }
    // The view is 100 by 50 and measureOrigin reports x as 50.0, half its width. A tag with no
    // view gives null.
    activity.rootView.addView(target, 100, 50)
    idle()
    val origin = value("VelteLorThemeReveal", "measureOrigin", 777) as Map<*, *>
    assertEquals(50.0, origin["x"])
    assertNull(value("VelteLorThemeReveal", "measureOrigin", 1))
    // capture is called on the registry directly with six arguments and awaited before its value
    // is read.
    val capture = activity.reactHost.appContext.registry.call("VelteLorThemeReveal", "capture", listOf(1, null, null, 777, null, null))
    StartRunner.await(capture)
    assertNotNull(capture.value)
    // waitForFinish for an unknown id, 9, returns null.
    assertNull(value("VelteLorThemeReveal", "waitForFinish", 9))
    value("VelteLorThemeReveal", "start", 1, 10)
    value("VelteLorThemeReveal", "cancel", 1)
  }

  @Test
  fun safStreamsTruncateAndOAuthCallbackMaps() {
    val file = File(activity.filesDir, "doc.txt").apply { writeText("long old text") }
    // The stream must drop the old content: writing in place would leave newg old text instead of
    // new.
    activity.contentResolver.openTruncatingOutputStream(Uri.fromFile(file))!!.use { it.write("new".toByteArray()) }
    assertEquals("new", file.readText())
    // asMap keeps all five keys, with null for the absent ones.
    assertEquals(mapOf("code" to "c", "state" to "s", "clientId" to null, "scope" to null, "error" to null),
      OAuthCallback("c", "s", null, null, null).asMap())
  }

  /** An update APK for this app (version 2.0, code 7), made with aapt and signed with jarsigner under a new key [alias]. */
  private fun signedApk(dir: File, alias: String): File {
    // The manifest uses this app's package name, so the APK counts as an update to it.
    val manifest = File(dir, "AndroidManifest.xml").apply {
      writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${activity.packageName}"
        android:versionCode="7" android:versionName="2.0"><application /></manifest>""")
    }
    val apk = File(dir, "$alias.apk")
    // keytool and jarsigner come from the running JDK's bin folder, while aapt is looked up on the
    // PATH.
    val tools = File(System.getProperty("java.home"), "bin")
    // Each alias gets its own keystore, so a and b are signed with different keys.
    val store = listOf("-keystore", "${dir.path}/$alias.jks", "-storepass", "secret")
    // The order matters: aapt packs the APK, keytool then makes the key, and jarsigner signs the
    // packed APK in place.
    for (command in listOf(
      listOf("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path),
      listOf("$tools/keytool", "-genkeypair", "-alias", alias, "-keypass", "secret", "-keyalg", "RSA", "-dname", "CN=$alias") + store,
      listOf("$tools/jarsigner") + store + listOf(apk.path, alias),
    )) {
      val process = ProcessBuilder(command).redirectErrorStream(true).start()
      val output = process.inputStream.bufferedReader().readText()
      // If a tool exits with a non-zero code, the test fails with that tool's combined output as
      // the message.
      assertEquals(output, 0, process.waitFor())
    }
    return apk
  }
}
