/*
 * Carries one delivered camera frame: its width, its height and its data as an ArrayBuffer. All
 * three are nullable and default to null.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSObject

open class CameraContextOnCameraFrame : UTSObject {
    open var width: Number? = null

    open var height: Number? = null

    open var data: ArrayBuffer? = null

    constructor(width: Number? = null, height: Number? = null, data: ArrayBuffer? = null) : super() {
        this.width = width
        this.height = height
        this.data = data
    }
}
