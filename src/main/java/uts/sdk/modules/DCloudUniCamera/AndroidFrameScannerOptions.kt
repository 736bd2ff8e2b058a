/*
 * Holds the inputs for scanning one camera frame: the CameraX ImageProxy, the requested scan
 * types, the frame width and height, an autoZoom flag and an optional result listener. The
 * non-null fields are lateinit and are all set by the constructor, so every instance built through
 * it has them initialized.
 */
package uts.sdk.modules.DCloudUniCamera

import androidx.camera.core.ImageProxy
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class AndroidFrameScannerOptions : UTSObject {
    @JsonNotNull
    open lateinit var imageProxy: ImageProxy

    @JsonNotNull
    open lateinit var scanType: UTSArray<String>

    @JsonNotNull
    open var autoZoom: Boolean = false

    @JsonNotNull
    open lateinit var width: Number

    @JsonNotNull
    open lateinit var height: Number

    open var androidScannerListenner: AndroidScannerListener? = null

    constructor(imageProxy: ImageProxy, scanType: UTSArray<String>, autoZoom: Boolean = false, width: Number, height: Number, androidScannerListenner: AndroidScannerListener? = null) : super() {
        this.imageProxy = imageProxy
        this.scanType = scanType
        this.autoZoom = autoZoom
        this.width = width
        this.height = height
        this.androidScannerListenner = androidScannerListenner
    }
}
