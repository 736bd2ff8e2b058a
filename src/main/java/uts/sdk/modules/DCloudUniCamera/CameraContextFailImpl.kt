package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uniapp.UniError

internal class CameraContextFailImpl : UniError, CameraContextFail {
    constructor(errCode: Number) {
        setErrSubject(uniCameraErrorSubject)
        this.errCode = errCode
        this.errMsg = cameraErrorCodes.get(errCode) ?: ""
    }

    override lateinit var errCode: Number
}
