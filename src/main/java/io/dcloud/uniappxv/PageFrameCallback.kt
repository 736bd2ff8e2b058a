package io.dcloud.uniappxv

import java.lang.ref.WeakReference

/** A page view whose page runs a frame on each display frame while it is visible ([FrameScheduler]). */
interface PageFrameCallback

/** Whether a page view is registered with [FrameScheduler]; holds the view weakly. */
class AttachGuard(callback: PageFrameCallback) {
    val ref = WeakReference(callback)
    var attached = false
}
