/*
 * Builds a camera error from its code alone. The message comes from CameraErrorCodes and is empty
 * when no entry matches.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uniapp.UniError

internal class CameraContextFailImpl : UniError, CameraContextFail {
    constructor(errCode: Number) {
        errSubject = UniCameraErrorSubject
        this.errCode = errCode
        this.errMsg = CameraErrorCodes.get(errCode) ?: ""
    }

    override lateinit var errCode: Number
}
