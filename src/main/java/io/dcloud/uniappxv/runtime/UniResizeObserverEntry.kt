/*
 * Describes one resize record: the observed element, its content rect, and three size arrays, each
 * giving a block (height) and inline (width) size, as built by UniResizeObserver.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSArray

public open interface UniResizeObserverEntry {
  public open val contentRect: DOMRect
  public open val borderBoxSize: UTSArray<UniBorderBoxSize>
  public open val contentBoxSize: UTSArray<UniContentBoxSize>
  public open val devicePixelContentBoxSize: UTSArray<UniDevicePixelContentBoxSize>
  public open val target: UniElement
}
