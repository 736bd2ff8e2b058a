/*
 * Callbacks for an asynchronous bounding-rect query; success receives a DOMRect, and each callback
 * defaults to null.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

open class GetBoundingClientRectAsyncOptions : UTSObject() {
    open var success: ((rect: DOMRect) -> Unit)? = null
    open var fail: (() -> Unit)? = null
    open var complete: ((info: Any) -> Unit)? = null
}
