/*
 * Optional success, fail and complete callbacks passed to a frame listener's start call. Each
 * takes an untyped result and defaults to null.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.UTSObject

open class CameraContextCameraFrameListenerStartOptions : UTSObject {
    open var success: ((res: Any) -> Unit)? = null

    open var fail: ((res: Any) -> Unit)? = null

    open var complete: ((res: Any) -> Unit)? = null

    constructor(success: ((res: Any) -> Unit)? = null, fail: ((res: Any) -> Unit)? = null, complete: ((res: Any) -> Unit)? = null) : super() {
        this.success = success
        this.fail = fail
        this.complete = complete
    }
}
