/*
 * Holds the inputs for scanning an image file: an Android Context, the file path, the requested
 * scan types and an optional listener. The constructor assigns every lateinit field, so reading
 * them on a constructed instance cannot throw an uninitialized-property error.
 */
package uts.sdk.modules.DCloudUniCamera

import android.content.Context
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class AndroidPhotoScannerOptions : UTSObject {
    @JsonNotNull
    open lateinit var context: Context

    @JsonNotNull
    open lateinit var filePath: String

    @JsonNotNull
    open lateinit var scanType: UTSArray<String>

    open var androidScannerListenner: AndroidScannerListener? = null

    constructor(context: Context, filePath: String, scanType: UTSArray<String>, androidScannerListenner: AndroidScannerListener? = null) : super() {
        this.context = context
        this.filePath = filePath
        this.scanType = scanType
        this.androidScannerListenner = androidScannerListenner
    }
}
