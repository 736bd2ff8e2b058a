/*
 * Reports a failed image load to the holder's host as an error event, unless the failure is stale
 * because the owner has since moved to a newer request id or a different source.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniImageErrorEvent
import io.dcloud.uniappxv.runtime.UniImageErrorEventDetail

class ImageLoadFailTask(
    private val owner: AnimatedImageView,
    private val requestId: Long,
    private val requestUrl: String?,
    private val holder: AnimatedImageView,
    private val requestToken: Long,
    private val tokenSource: String?,
    private val failureSource: Any?
) : Runnable {
    override fun run() {
        if (requestId != owner.requestIdSeq || requestUrl != owner.currentSrc) {
            return
        }
        // The binding is cleared only when it still refers to this request's token and source. The
        // animation stop and error event below happen either way once the staleness check has
        // passed.
        if (holder.boundRequestId == requestToken && holder.boundSrc == tokenSource) {
            holder.requestHandle = null
            holder.boundRequestId = null
            holder.boundSrc = null
        }
        holder.stopAnimation()
        holder.host.nativeLayoutListener?.dispatchEvent(UniImageErrorEvent(UniImageErrorEventDetail(errMsg = "load image fail for $failureSource")))
    }
}
