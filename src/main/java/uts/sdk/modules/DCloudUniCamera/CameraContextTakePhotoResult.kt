/*
 * Result given to the take-photo success callback, holding a nullable temporary image path.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.UTSObject

open class CameraContextTakePhotoResult(
    open var tempImagePath: String? = null
) : UTSObject()
