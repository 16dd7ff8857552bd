/*
 * Takes over a chooser launch that wraps a GET_CONTENT intent and, while enabled, sends it to an
 * in-app picker instead of the system one. intercept stores one Pending request in the companion
 * and emits onFilePicker with a request id, accepted types and the multiple flag. The page then
 * answers with completeSelection, openSystemPicker or a cancel. Only one request is pending at a
 * time: a new one cancels the old, and each path that calls deliver clears pending first.
 */
package com.veltelor.bridge

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import unnamed.ModuleLogger

class ElmsFilePickerModule : Module() {
    /**
     * Read by intercept through instance; while false, intercept returns false and the chooser
     * launches normally.
     */
    private var enabled = false

    override fun definition() = ModuleDefinition {
        Name("ElmsFilePickerModule")
        Events("onFilePicker")

        // The static instance lets the static intercept reach this module; OnDestroy clears it
        // only if it still points here, so a newer instance is kept.
        OnCreate { instance = this@ElmsFilePickerModule }
        OnActivityDestroys {
            appContext.currentActivity?.let { cancelForActivity(it) }
        }
        OnDestroy {
            if (instance === this@ElmsFilePickerModule) {
                enabled = false
                cancelPending()
                instance = null
            }
        }

        AsyncFunction("setEnabled") { value: Boolean ->
            enabled = value
            // Disabling answers any outstanding request with RESULT_CANCELED so its caller is not
            // left waiting.
            if (!value) cancelPending()
        }.runOnQueue(Queues.MAIN)

        // Uses the text after the last dot, lowercased, so "Report.PDF" gives "pdf"; a name
        // without a dot gives "" and falls back to application/octet-stream.
        AsyncFunction("mimeTypesForNames") { names: List<String> ->
            names.map { name ->
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                    ?: "application/octet-stream"
            }
        }

        AsyncFunction("completeSelection") { requestId: String, encodedUris: List<String> ->
            val pending = Companion.pending?.takeIf { it.id == requestId } ?: return@AsyncFunction
            if (encodedUris.isEmpty()) { cancelPending(); return@AsyncFunction }
            // Counted before distinct(), so two copies of the same URI still fail a single-select
            // request.
            if (encodedUris.size > 100 ||
                (!pending.multiple && encodedUris.size != 1)
            ) {
                ModuleLogger.fail("Choose fewer files.")
                return@AsyncFunction
            }
            val app = pending.activity
            // Only files inside the app's own storage may be handed back to the page
            val grants = encodedUris.distinct().map { encoded ->
                val uri = Uri.parse(encoded)
                val path = uri.path.takeUnless { it.isNullOrBlank() }
                // Only file: URIs with a non-blank path are considered; any bad entry aborts the
                // whole selection and the request stays pending.
                if (uri.scheme != "file" || path == null) {
                    ModuleLogger.fail("Choose a saved FlowELMS file.")
                    return@AsyncFunction
                }
                val file = ElmsUploadFilePolicy.requireManagedFile(app.filesDir, path) ?: return@AsyncFunction
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                    ?: "application/octet-stream"
                // The name and the MIME type derived from the extension are checked against the
                // types the requesting intent asked for.
                if (!ElmsUploadFilePolicy.accepts(file.name, mime, pending.acceptTypes)) {
                    ModuleLogger.fail("This file type is not accepted here.")
                    return@AsyncFunction
                }
                // Each file is returned as a content URI under the app's FileProvider authority,
                // not as a raw path.
                FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
            }
            // The first URI goes in data and all of them in ClipData, so both single- and
            // multi-select readers find them; the read grant covers both.
            val result = Intent().apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                data = grants.first()
                clipData = ClipData.newUri(app.contentResolver, "FlowELMS files", grants.first()).also { clip ->
                    grants.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
                }
            }
            // Cleared before deliver, so anything deliver triggers sees no pending request.
            Companion.pending = null
            pending.deliver(Activity.RESULT_OK, result)
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("openSystemPicker") { requestId: String ->
            val pending = Companion.pending?.takeIf { it.id == requestId } ?: return@AsyncFunction
            if (!pending.activity.isFinishing && !pending.activity.isDestroyed) {
                Companion.pending = null
                // Let the original chooser pass through intercept untouched
                bypass = true
                try {
                    pending.activity.startActivityForResult(pending.intent, pending.requestCode)
                } catch (e: RuntimeException) {
                    // If the launch throws, the request is restored so the page can retry or
                    // cancel it.
                    Companion.pending = pending
                    throw e
                } finally {
                    bypass = false
                }
            } else {
                // A finishing or destroyed activity cannot start the chooser, so the request is
                // cancelled instead.
                Companion.pending = null
                pending.deliver(Activity.RESULT_CANCELED, null)
            }
        }.runOnQueue(Queues.MAIN)
    }

    private fun request(
        acceptTypes: List<String>,
        multiple: Boolean,
        activity: Activity,
        intent: Intent,
        requestCode: Int,
        deliver: (Int, Intent?) -> Unit
    ) {
        // Ids increase from 1 and are never reused, so a late reply for a replaced request fails
        // the id check.
        cancelPending()
        nextRequest += 1
        val id = nextRequest.toString()
        pending = Pending(id, acceptTypes, multiple, activity, intent, requestCode, deliver)
        sendEvent("onFilePicker", mapOf("requestId" to id, "acceptTypes" to acceptTypes, "multiple" to multiple))
    }

    fun interface ResultCallback { fun onResult(resultCode: Int, data: Intent?) }

    companion object {
        var bypass = false
        var pending: Pending? = null
        private var instance: ElmsFilePickerModule? = null
        private var nextRequest = 0L

        class Pending(
            val id: String,
            val acceptTypes: List<String>,
            val multiple: Boolean,
            val activity: Activity,
            val intent: Intent,
            val requestCode: Int,
            val deliver: (Int, Intent?) -> Unit
        )

        // Routes a chooser wrapping GET_CONTENT to the in-app picker while it is enabled
        @JvmStatic
        fun intercept(
            activity: Activity,
            intent: Intent?,
            requestCode: Int,
            deliver: ResultCallback
        ): Boolean {
            /**
             * Only request code 1 with ACTION_CHOOSER is a candidate; bypass lets
             * openSystemPicker's own launch through.
             */
            if (bypass || requestCode != 1 || intent == null || intent.action != Intent.ACTION_CHOOSER) return false
            val module = instance?.takeIf { it.enabled } ?: return false
            val original = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_INTENT)
            } ?: return false
            if (original.action != Intent.ACTION_GET_CONTENT) return false
            /**
             * Falls back to the intent's single type when EXTRA_MIME_TYPES is missing or empty,
             * and to an empty list if that is null too.
             */
            val types = original.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.takeIf { it.isNotEmpty() }?.asList()
                ?: listOfNotNull(original.type)
            module.request(types, original.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false), activity, intent, requestCode, deliver::onResult)
            /**
             * True tells the caller the launch was taken over; the result arrives later through
             * deliver.
             */
            return true
        }

        fun cancelPending() {
            val current = pending ?: return
            pending = null
            current.deliver(Activity.RESULT_CANCELED, null)
        }

        @JvmStatic
        fun cancelForActivity(activity: Activity) {
            // Compared by identity, so only a request started from this exact activity is
            // cancelled.
            if (pending?.activity === activity) cancelPending()
        }
    }
}
