package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.bridge.Bridge

// Attaches the native view and tells the native side that CSS animations for this node may start.
fun UniElement.bindElementNativeView(nativeView: UniNativeBaseView, page: UniPageImpl2) {
  // The view is attached before the checks, so it stays set even when the page is destroyed or the
  // bridge call is skipped.
  this.nativeView = nativeView
  val pageId = page.pageId
  val nodeId = this.nodeId

  if (page.destroyed.get()) {
    return
  }

  val instanceId = page.instanceId
  // An instanceId of 0 skips the bridge call.
  if (instanceId == 0L) {
    return
  }
  Bridge.pageUpdateCSSAnimationNativeViewReady(page.app.id, pageId, instanceId, nodeId, true)
}

// Tells the native side that this node's view is going away.
fun UniElement.notifyElementNativeViewUnbinding(page: UniPageImpl2) {
  val pageId = page.pageId
  val nodeId = this.nodeId

  if (page.destroyed.get()) {
    return
  }

  val instanceId = page.instanceId
  if (instanceId == 0L) {
    return
  }
  Bridge.pageUpdateCSSAnimationNativeViewReady(page.app.id, pageId, instanceId, nodeId, false)
}
