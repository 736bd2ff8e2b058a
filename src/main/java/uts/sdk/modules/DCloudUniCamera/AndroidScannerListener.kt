/*
 * Callbacks reporting decoded barcodes with an optional screenshot, a failure message, a light
 * flag and a zoom request.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.UTSArray

interface AndroidScannerListener {
    fun onScanSuccess(barcodeInformation: UTSArray<BarcodeInformation>, screenShot: ScreenShot?)

    fun onScanFailure(error: String)

    fun onLight(light: Boolean)

    fun needZoom()
}
