/*
 * Pairs a listening socket and expected state with a future for the callback, stamped with
 * monotonic creation time.
 */
package com.veltelor.bridge

import android.os.SystemClock
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture

private data class PendingOAuthCallback(
  val server: ServerSocket,
  val expectedState: String,
  val result: CompletableFuture<OAuthCallback> = CompletableFuture(),
  val createdAtMs: Long = SystemClock.elapsedRealtime()
)
