/*
 * Contract for barcode scanning from a live camera frame or from a photo file, where the photo
 * path may throw IOException.
 */
package uts.sdk.modules.DCloudUniCamera

import java.io.IOException

interface AndroidScanner {
    fun processScanBarCode(options: AndroidFrameScannerOptions)

    @Throws(IOException::class)
    fun processScanBarCodeWithPhoto(options: AndroidPhotoScannerOptions)
}
