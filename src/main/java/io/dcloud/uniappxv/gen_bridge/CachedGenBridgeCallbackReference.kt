/*
 * Holds a UTS callback weakly, tagged with its id, so a reference polled from the queue names the
 * collected id.
 */
package io.dcloud.uniappxv.gen_bridge

import io.dcloud.uts.UTSCallback

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

class CachedGenBridgeCallbackReference(
  val callbackId: Int,
  callback: UTSCallback,
  queue: ReferenceQueue<UTSCallback>,
) : WeakReference<UTSCallback>(callback, queue)
