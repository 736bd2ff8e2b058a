/*
 * Options for stopping a recording: an optional compressed flag and callbacks, where success
 * receives a CameraContextStopRecordResult.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.UTSObject

open class CameraContextStopRecordOptions(
    open var compressed: Boolean? = null,
    open var success: ((CameraContextStopRecordResult) -> Unit)? = null,
    open var fail: ((CameraContextFail) -> Unit)? = null,
    open var complete: ((Any) -> Unit)? = null
) : UTSObject()
