/*
 * Options for taking a photo: a quality string, a selfie-mirror flag and callbacks, where success
 * receives a CameraContextTakePhotoResult.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.UTSObject

open class CameraContextTakePhotoOptions(
    open var quality: String? = null,
    open var selfieMirror: Boolean? = null,
    open var success: ((CameraContextTakePhotoResult) -> Unit)? = null,
    open var fail: ((CameraContextFail) -> Unit)? = null,
    open var complete: ((Any) -> Unit)? = null
) : UTSObject()
