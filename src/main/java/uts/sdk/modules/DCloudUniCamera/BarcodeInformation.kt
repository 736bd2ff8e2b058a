package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BarcodeInformation : UTSObject {
    @JsonNotNull
    open var result: String

    @JsonNotNull
    open var scanType: String

    @JsonNotNull
    open var charset: String

    @JsonNotNull
    open var rawData: String

    @JsonNotNull
    open var scanArea: UTSArray<Number>

    constructor(result: String, scanType: String, charset: String, rawData: String, scanArea: UTSArray<Number>) : super() {
        this.result = result
        this.scanType = scanType
        this.charset = charset
        this.rawData = rawData
        this.scanArea = scanArea
    }
}
