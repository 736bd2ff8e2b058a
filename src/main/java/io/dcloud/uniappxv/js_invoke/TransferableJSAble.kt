/*
 * A JSAble whose handle counter can be shared with the watcher, allowing handle transfer.
 */
package io.dcloud.uniappxv.js_invoke

import java.util.concurrent.atomic.AtomicLong

interface TransferableJSAble : JSAble {
    val trackedHandleRef: AtomicLong
}
