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
    if (token != owner.requestId || expectedKey != owner.currentSrc) {
      return
    }
    if (target.loadedRequestId == targetToken && target.loadedSrc == targetKey) {
      target.requestHandle = null
      target.loadedRequestId = null
      target.loadedSrc = null
    }
    target.stopAnimation()
  }
}
