/*
 * Writes a bitmap to a temporary PNG and passes its path to
 * AndroidScannerImpl.processScanBarCodeWithPhoto, collecting whatever the success callback
 * receives. The failure callback fails the test. One bitmap holds a QR code drawn from a ZXing
 * matrix and must yield exactly one result with its text and type; a plain white bitmap must yield
 * none.
 */
package uts.sdk.modules.DCloudUniBarcodeScanning

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.DCloudUniCamera.AndroidPhotoScannerOptions
import uts.sdk.modules.DCloudUniCamera.AndroidScannerListener
import uts.sdk.modules.DCloudUniCamera.BarcodeInformation
import uts.sdk.modules.DCloudUniCamera.ScreenShot

/** Barcodes read from image files by the scanner the app installs for the camera module. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerTest {
    /**
     * A fresh folder for each test holds the PNG files that scan writes.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private fun scan(bitmap: Bitmap): List<BarcodeInformation> {
        val file = tmp.newFile()
        // PNG is lossless, so the file holds exactly the drawn pixels.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val found = ArrayList<BarcodeInformation>()
        val listener = object : AndroidScannerListener {
            override fun onScanSuccess(barcodeInformation: UTSArray<BarcodeInformation>, screenShot: ScreenShot?) { found.addAll(barcodeInformation) }
            // Failure throws, so the empty image passes only if the scanner reports success with
            // nothing found, or no callback at all.
            override fun onScanFailure(error: String) = throw AssertionError(error)
            override fun onLight(light: Boolean) {}
            override fun needZoom() {}
        }
        // found is returned as soon as this call returns, so the test relies on results arriving
        // before then.
        AndroidScannerImpl().processScanBarCodeWithPhoto(AndroidPhotoScannerOptions(UTSAndroid.getAppContext(), file.path, UTSArray.of("qrCode"), listener))
        return found
    }

    @Test
    fun aDrawnQrCodeIsReadAndAnImageWithoutOneAnswersNone() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        val matrix = QRCodeWriter().encode("https://example.com/uni", BarcodeFormat.QR_CODE, 200, 200)
        val qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // The 200 by 200 matrix maps one to one onto pixels: set cells are drawn black, all others
        // white.
        for (y in 0 until 200) for (x in 0 until 200) qr.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val info = scan(qr).single()
        assertEquals(listOf("https://example.com/uni", "QR_CODE"), listOf(info.result, info.scanType))

        assertEquals(0, scan(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }).size)
    }
}
