/*
 * Holds a zoom request: a zoom number marked JsonNotNull, plus optional success, fail and complete
 * callbacks.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CameraContextSetZoomOptions(
    @JsonNotNull
    open var zoom: Number,
    open var success: ((Any) -> Unit)? = null,
    open var fail: ((Any) -> Unit)? = null,
    open var complete: ((Any) -> Unit)? = null
) : UTSObject()
