/*
 * Carries a request id, an optional URL and whether the request is new.
 */
package io.dcloud.uniappxv

internal data class RequestResult(
    val requestId: Long,
    val url: String?,
    val isNewRequest: Boolean
)
