/*
 * Collects resize entries for observed elements and delivers them to a callback in batches per
 * page. observe records an element's nodeId under its page id and registers this observer on the
 * element and on the native page's resizeObservers list. elementResize builds an entry only for
 * recorded nodes and queues it under the page id. onPageRenderAfter then hands the queued batch to
 * the callback that was supplied and empties the queue. unobserve, onPageDestroy and disconnect
 * drop recorded ids or queued entries at element, page or whole-observer scope.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.UniElementImpl
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.utsMapOf

public class UniResizeObserver {
  /**
   * Which of the two callbacks is set depends on the constructor used; the other stays null, so
   * its invoke is skipped.
   */
  private var callback: ((entries: UTSArray<UniResizeObserverEntry>) -> Unit)? = null
  private var callbackWithObserver: ((entries: UTSArray<UniResizeObserverEntry>, observer: UniResizeObserver) -> Unit)? = null
  // observed node ids per page id
  private val observedNodeIds: Map<Number, UTSArray<Number>> = utsMapOf()
  // entries collected per page id until the page has rendered
  private val pendingEntries: Map<Number, UTSArray<UniResizeObserverEntry>> = utsMapOf()
  constructor (callback: ((entries: UTSArray<UniResizeObserverEntry>) -> Unit)) {
    this.callback = callback
  }
  constructor (callback: ((entries: UTSArray<UniResizeObserverEntry>, observer: UniResizeObserver) -> Unit)) {
    this.callbackWithObserver = callback
  }
  /**
   * Reads the native view's border-box layout and converts height and width to dip. If the view or
   * its layout is absent, both sizes stay 0, yet the array still holds one element.
   */
  private fun getBorderBoxSizeArray(target: UniElementImpl): UTSArray<UniBorderBoxSize> {
    var blockSize: Number = 0
    var inlineSize: Number = 0
    val nativeView = target.nativeView
    if (nativeView != null) {
      val borderBoxLayout = nativeView.getBorderBoxLayout()
      if (borderBoxLayout != null) {
        blockSize = ValueHelper.value2dip(borderBoxLayout.height)
        inlineSize = ValueHelper.value2dip(borderBoxLayout.width)
      }
    }
    return utsArrayOf(
      object : UniBorderBoxSize {
        override val blockSize: Number = blockSize
        override val inlineSize: Number = inlineSize
      }
    )
  }
  /**
   * Copies the content rect's height and width as block and inline size. The device-pixel variant
   * below uses the same rect values.
   */
  private fun getContentBoxSizeArray(rect: DOMRect): UTSArray<UniContentBoxSize> {
    return utsArrayOf(
      object : UniContentBoxSize {
        override val blockSize: Number = rect.height
        override val inlineSize: Number = rect.width
      }
    )
  }
  private fun getDevicePixelContentBoxSizeArray(rect: DOMRect): UTSArray<UniDevicePixelContentBoxSize> {
    return utsArrayOf(
      object : UniDevicePixelContentBoxSize {
        override val blockSize: Number = rect.height
        override val inlineSize: Number = rect.width
      }
    )
  }
  /**
   * Clears recorded ids and queued entries for every page. It does not call
   * unregisterResizeObserver on elements and does not touch native pages' resizeObservers lists.
   */
  public open fun disconnect() {
    this.observedNodeIds.clear()
    this.pendingEntries.clear()
  }
  /**
   * Resizes of elements whose page has no recorded ids, or whose nodeId is not recorded, are
   * ignored. The page's queue is created on first use before the entry is pushed.
   */
  public open fun elementResize(target: UniElementImpl) {
    val pageId = target.uniPage.pageId
    val pids = this.observedNodeIds.get(pageId)
    if (pids != null && pids.contains(target.nodeId)) {
      if (!this.pendingEntries.containsKey(pageId)) {
        this.pendingEntries.put(pageId, UTSArray())
      }
      // One rect feeds contentRect, contentBoxSize and devicePixelContentBoxSize, so all three
      // report the same measurement.
      val rect = target.getContentRect()
      val entry = object : UniResizeObserverEntry {
        override val contentRect: DOMRect = rect
        override val borderBoxSize: UTSArray<UniBorderBoxSize> = getBorderBoxSizeArray(target)
        override val contentBoxSize: UTSArray<UniContentBoxSize> = getContentBoxSizeArray(rect)
        override val devicePixelContentBoxSize: UTSArray<UniDevicePixelContentBoxSize> = getDevicePixelContentBoxSizeArray(rect)
        override val target: UniElement = target
      }
      // Entries pile up until onPageRenderAfter runs, so a node resized twice before then yields
      // two entries.
      this.pendingEntries.get(pageId)?.push(entry)
    }
  }
  public open fun observe(target: UniElement) {
    if (target is UniElementImpl) {
      val pageId = target.uniPage.pageId
      if (!this.observedNodeIds.containsKey(pageId)) {
        this.observedNodeIds.put(pageId, UTSArray())
      }
      // No duplicate check is made, so observing the same element again adds its nodeId again.
      this.observedNodeIds.get(pageId)?.add(target.nodeId)
      target.registerResizeObserver(this)
      val nativePage = target.getNativePage()
      if (nativePage != null) {
        // The native page's list is created on first use, and this observer is appended on each
        // observe call without a duplicate check.
        if (nativePage.resizeObservers == null) {
          nativePage.resizeObservers = UTSArray()
        }
        nativePage.resizeObservers?.add(this)
      }
    }
  }
  /**
   * Removes the page's queue and id list and clears the removed arrays. A page id with nothing
   * stored leaves everything unchanged.
   */
  public open fun onPageDestroy(pageId: Int) {
    this.pendingEntries.remove(pageId)?.clear()
    this.observedNodeIds.remove(pageId)?.clear()
  }
  /**
   * Nothing is delivered when the page has no queue or an empty one. Each callback receives the
   * same array, which is cleared right after. A callback must therefore copy any entries it needs
   * beyond the call.
   */
  public open fun onPageRenderAfter(pageId: Int) {
    val entries = this.pendingEntries.get(pageId)
    if (entries != null && entries.isEmpty() === false) {
      this.callback?.invoke(entries)
      this.callbackWithObserver?.invoke(entries, this)
      entries.clear()
    }
  }
  /**
   * Unregisters from the element only when its page has recorded ids. The observer stays in the
   * native page's resizeObservers list.
   */
  public open fun unobserve(target: UniElement) {
    if (target is UniElementImpl) {
      val pageId = target.uniPage.pageId
      if (this.observedNodeIds.containsKey(pageId)) {
        this.observedNodeIds.get(pageId)?.remove(target.nodeId)
        target.unregisterResizeObserver(this)
      }
    }
  }
}
