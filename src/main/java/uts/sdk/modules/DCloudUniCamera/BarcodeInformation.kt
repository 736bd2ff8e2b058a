/*
 * Describes one decoded barcode: its result text, scan type, charset, raw data and a numeric
 * scanArea array. Every field is non-null and lateinit, and the constructor assigns all five.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BarcodeInformation : UTSObject {
    @JsonNotNull
    open lateinit var result: String

    @JsonNotNull
    open lateinit var scanType: String

    @JsonNotNull
    open lateinit var charset: String

    @JsonNotNull
    open lateinit var rawData: String

    @JsonNotNull
    open lateinit var scanArea: UTSArray<Number>

    constructor(result: String, scanType: String, charset: String, rawData: String, scanArea: UTSArray<Number>) : super() {
        this.result = result
        this.scanType = scanType
        this.charset = charset
        this.rawData = rawData
        this.scanArea = scanArea
    }
}
