/*
 * Holds the parameters of an OAuth redirect; asMap turns them into a keyed map, keeping nulls for
 * absent values.
 */
package com.veltelor.bridge

internal data class OAuthCallback(
    val code: String?,
    val state: String,
    val clientId: String?,
    val scope: String?,
    val error: String?,
) {
    fun asMap(): Map<String, String?> = mapOf(
        "code" to code,
        "state" to state,
        "clientId" to clientId,
        "scope" to scope,
        "error" to error,
    )
}
