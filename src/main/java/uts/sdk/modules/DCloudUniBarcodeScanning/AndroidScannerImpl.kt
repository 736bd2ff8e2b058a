/*
 * Adapts the camera module's AndroidScanner interface to Scanner. Both methods read the scan
 * options, get the app context and the display density, and start Scanner.processScanBarCode with
 * an anonymous callback. On success, each result is copied into a BarcodeInformation whose four
 * scan-area numbers are divided by the density, and the list goes to the listener from the
 * options. The frame path also forwards screenshots, zoom requests and light changes, while the
 * photo path drops them.
 */
package uts.sdk.modules.DCloudUniBarcodeScanning

import io.dcloud.uts.UTSArray
import io.dcloud.uts.div
import io.dcloud.uts.resolveUTSValueIterator
import java.io.IOException
import uts.sdk.modules.DCloudUniCamera.AndroidFrameScannerOptions
import uts.sdk.modules.DCloudUniCamera.AndroidPhotoScannerOptions
import uts.sdk.modules.DCloudUniCamera.AndroidScanner
import uts.sdk.modules.DCloudUniCamera.BarcodeInformation
import uts.sdk.modules.DCloudUniCamera.ScreenShot

/**
 * 内置扫码组件 Android 实现
 */
open class AndroidScannerImpl : AndroidScanner {

    /**
     * Scans a live camera frame; width and height become Int before the call, so fractional sizes
     * are truncated.
     */
    override fun processScanBarCode(options: AndroidFrameScannerOptions) {
        val imageProxy = options.imageProxy
        val scanType = options.scanType
        val autoZoom = options.autoZoom
        val width = options.width
        val height = options.height
        val androidScannerListenner = options.androidScannerListenner
        // app!! throws a NullPointerException if no context is available yet, before any scan
        // starts.
        val app = io.dcloud.uts.UTSAndroid.getAppContext();
        // Read once per call; getPixelRatio caches the density after its first successful lookup.
        val pixelRatio = getPixelRatio();
        Scanner.processScanBarCode(
            app!!,
            imageProxy,
            scanType,
            autoZoom,
            width.toInt(),
            height.toInt(),
            object : Scanner.ScannerCallback {
                override fun onScanSuccess(
                    barcodeInformation: List<Scanner.BarcodeInformation>,
                    screenShot: Scanner.ScreenShot?
                ) {
                    var list = UTSArray<BarcodeInformation>()
                    for (info in resolveUTSValueIterator(barcodeInformation)) {
                        // Divides each of the first four scanArea values by the density, e.g. with
                        // density 2.75 a value of 275 becomes 100; scanArea must hold at least
                        // four entries or indexing fails.
                        var _area = UTSArray<Number>()
                        _area.push(info.scanArea[0].div(pixelRatio))
                        _area.push(info.scanArea[1].div(pixelRatio))
                        _area.push(info.scanArea[2].div(pixelRatio))
                        _area.push(info.scanArea[3].div(pixelRatio))
                        var item = BarcodeInformation(
                            info.result,
                            info.scanType,
                            info.charset,
                            info.rawData,
                            _area
                        )
                        list.push(item)
                    }
                    // The screenshot is wrapped only when Scanner supplied one; otherwise the
                    // listener receives null.
                    var screenShotOptions: ScreenShot? = null
                    if (screenShot != null) {
                        screenShotOptions = ScreenShot(screenShot.bitmap)
                    }
                    // The listener is optional; with none set, the results are silently discarded.
                    androidScannerListenner?.onScanSuccess(list, screenShotOptions)
                }

                override fun onScanFailure(error: String) {
                    androidScannerListenner?.onScanFailure(error)
                }

                override fun needZoom() {
                    androidScannerListenner?.needZoom()
                }

                override fun onLight(light: Boolean) {
                    androidScannerListenner?.onLight(light)
                }
            }
        )
    }

    /**
     * Scans the image at filePath through the path-based overload of Scanner.processScanBarCode,
     * which takes no size or autoZoom settings.
     */
    @Throws(IOException::class)
    override fun processScanBarCodeWithPhoto(options: AndroidPhotoScannerOptions) {
        val scanType = options.scanType
        val filePath = options.filePath
        val androidScannerListenner = options.androidScannerListenner
        val app = io.dcloud.uts.UTSAndroid.getAppContext();
        val pixelRatio = getPixelRatio();
        Scanner.processScanBarCode(
            app!!,
            filePath,
            scanType,
            object : Scanner.ScannerCallback {
                override fun onScanSuccess(
                    barcodeInformation: List<Scanner.BarcodeInformation>,
                    screenShot: Scanner.ScreenShot?
                ) {
                    var list = UTSArray<BarcodeInformation>()
                    for (info in resolveUTSValueIterator(barcodeInformation)) {
                        var _area = UTSArray<Number>()
                        _area.push(info.scanArea[0].div(pixelRatio))
                        _area.push(info.scanArea[1].div(pixelRatio))
                        _area.push(info.scanArea[2].div(pixelRatio))
                        _area.push(info.scanArea[3].div(pixelRatio))
                        var item = BarcodeInformation(
                            info.result,
                            info.scanType,
                            info.charset,
                            info.rawData,
                            _area
                        )
                        list.push(item)
                    }
                    // A photo scan never passes a screenshot on, so null is sent whatever Scanner
                    // returns.
                    androidScannerListenner?.onScanSuccess(list, null)
                }
    
                override fun onScanFailure(error: String) {
                    androidScannerListenner?.onScanFailure(error)
                }
    
                // Zoom requests and light changes are not forwarded for a photo scan.
                override fun needZoom() {}
    
                override fun onLight(light: Boolean) {}
            }
        )
    }
}
