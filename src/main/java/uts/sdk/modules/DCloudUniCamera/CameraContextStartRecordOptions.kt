/*
 * Options for starting a recording: an optional timeout with its own callback, a selfie-mirror
 * flag, and success, fail and complete callbacks.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.UTSObject

open class CameraContextStartRecordOptions(
    open var timeoutCallback: ((Any) -> Unit)? = null,
    open var timeout: Number? = null,
    open var selfieMirror: Boolean? = null,
    open var success: ((Any) -> Unit)? = null,
    open var fail: ((CameraContextFail) -> Unit)? = null,
    open var complete: ((Any) -> Unit)? = null
) : UTSObject()
