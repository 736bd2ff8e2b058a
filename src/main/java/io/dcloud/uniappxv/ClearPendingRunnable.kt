/*
 * Runs deferred cleanup for a target image view, and does nothing once the owner has moved on to
 * another request token or source.
 */
package io.dcloud.uniappxv

internal class ClearPendingRunnable(
  private val owner: AnimatedImageView,
  private val token: Long,
  private val expectedKey: String,
  private val target: AnimatedImageView,
  private val targetToken: Long,
  private val targetKey: String
) : Runnable {
  override fun run() {
    if (token != owner.requestIdSeq || expectedKey != owner.currentSrc) {
      return
    }
    // The binding fields are cleared only while the target still holds this exact request, but the
    // animation stops either way.
    if (target.boundRequestId == targetToken && target.boundSrc == targetKey) {
      target.requestHandle = null
      target.boundRequestId = null
      target.boundSrc = null
    }
    target.stopAnimation()
  }
}
