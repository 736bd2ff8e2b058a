/*
 * Result given to the stop-record success callback: nullable temporary thumbnail and video paths.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.UTSObject

open class CameraContextStopRecordResult(
    open var tempThumbPath: String? = null,
    open var tempVideoPath: String? = null
) : UTSObject()
