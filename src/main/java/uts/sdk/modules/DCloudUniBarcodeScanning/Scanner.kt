/*
 * Reads barcodes with zxing, either from a live CameraX frame or from an image file, and reports
 * them through a ScannerCallback. Both entry points build a luminance source (the frame's Y plane,
 * or the bitmap's ARGB pixels) and pass it to decode, which limits zxing to the requested formats
 * and collects every code it finds. Each zxing Result is then turned into a BarcodeInformation by
 * info. For frames, the callback also hears whether the frame is dark, may be asked to zoom, and
 * gets a grayscale screenshot.
 */
package uts.sdk.modules.DCloudUniBarcodeScanning

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.MultiFormatReader
import com.google.zxing.multi.GenericMultipleBarcodeReader
import io.dcloud.uts.UTSArray
import java.io.IOException

/** Barcode reading over zxing: a camera frame (its Y plane) or an image file. */
object Scanner {
    /**
     * scanArea is [left, top, width, height] in the scaled coordinates that info computes, rawData
     * is the code's bytes as Base64 text, and charset is always "UTF-8" as info sets it.
     */
    class BarcodeInformation(val result: String, val scanType: String, val charset: String, val rawData: String, val scanArea: List<Int>)

    class ScreenShot(val bitmap: Bitmap)

    /**
     * onScanSuccess also receives an empty list when nothing was read; for a frame, onLight is
     * called before that success call.
     */
    interface ScannerCallback {
        fun onScanSuccess(barcodeInformation: List<BarcodeInformation>, screenShot: ScreenShot?)
        fun onScanFailure(error: String)
        fun needZoom()
        fun onLight(light: Boolean)
    }

    // uni's scanType names → zxing formats; none named reads all
    private val FORMATS = mapOf(
        "qrCode" to listOf(BarcodeFormat.QR_CODE),
        "barCode" to listOf(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.CODABAR, BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED),
        "datamatrix" to listOf(BarcodeFormat.DATA_MATRIX),
        "pdf417" to listOf(BarcodeFormat.PDF_417),
    )

    /** Below this mean luma a frame is too dark to read: the torch is wanted. */
    private const val DARK_LUMA = 40

    /**
     * When positive, width and height are the size of the view that shows the frame, and the
     * reported areas are scaled to it; zero or less keeps frame pixels.
     */
    fun processScanBarCode(context: Context, imageProxy: ImageProxy, scanType: UTSArray<String>, autoZoom: Boolean, width: Int, height: Int, callback: ScannerCallback) {
        try {
            val w = imageProxy.width
            val h = imageProxy.height
            val plane = imageProxy.planes[0]
            val buffer = plane.buffer
            val stride = plane.rowStride
            // y holds exactly w*h bytes with no row padding: rowStride can exceed the width, so
            // each row is copied from its own offset. With w=640 and stride 704, row 2 is read at
            // 1408 and lands at 1280.
            val y = ByteArray(w * h)
            buffer.rewind()
            for (row in 0 until h) {
                val start = row * stride
                // A last row that is shorter than the stride is copied only up to the buffer's
                // end, and rows past the limit stay zero.
                if (start >= buffer.limit()) break
                buffer.position(start)
                buffer.get(y, row * w, minOf(w, buffer.remaining()))
            }
            // Kotlin bytes are signed, so each one is masked to 0..255 before summing; a frame of
            // all 30s averages 30, which is below 40, so onLight(true).
            var sum = 0L
            for (b in y) sum += b.toInt() and 0xff
            callback.onLight(y.isNotEmpty() && sum / y.size < DARK_LUMA)
            val results = decode(PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false), scanType)
            // Finding no code still counts as success, with an empty list and no screenshot; the
            // finally block still closes the frame.
            if (results.isEmpty()) {
                callback.onScanSuccess(emptyList(), null)
                return
            }
            // areas in the frame, or in the view of width x height showing it
            val sx = if (width > 0) width.toFloat() / w else 1f
            // A 1280-wide frame shown in a 640-wide view gives sx=0.5, so a point at x=400 is
            // reported at 200.
            val sy = if (height > 0) height.toFloat() / h else 1f
            val infos = results.map { info(it, sx, sy) }
            // small is a fifth of the view width (or of the frame width): 640 gives 128. needZoom
            // fires only when every code found is narrower than that, and infos is never empty
            // here.
            val small = (if (width > 0) width else w) / 5
            if (autoZoom && infos.all { it.scanArea[2] < small }) callback.needZoom()
            // Each luma l goes into R, G and B with opaque alpha, so l=0x80 becomes 0xFF808080.
            val gray = IntArray(w * h) { val l = y[it].toInt() and 0xff; (0xff shl 24) or (l shl 16) or (l shl 8) or l }
            callback.onScanSuccess(infos, ScreenShot(Bitmap.createBitmap(gray, w, h, Bitmap.Config.ARGB_8888)))
        } catch (e: Exception) {
            // Any exception while reading, decoding or making the bitmap becomes a failure;
            // NotFoundException is already absorbed inside decode.
            callback.onScanFailure(e.message ?: e.toString())
        } finally {
            // Closing in finally hands the frame back to CameraX on every path, so the analyzer
            // can receive the next one.
            imageProxy.close()
        }
    }

    /**
     * Unlike the frame path, this reports no light, zoom or screenshot, and areas stay in image
     * pixels; exceptions that decode doesn't catch reach the caller.
     */
    @Throws(IOException::class)
    fun processScanBarCode(context: Context, filePath: String, scanType: UTSArray<String>, callback: ScannerCallback) {
        val bitmap = BitmapFactory.decodeFile(filePath)
        if (bitmap == null) {
            callback.onScanFailure("cannot read image $filePath")
            return
        }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val results = decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels), scanType)
        callback.onScanSuccess(results.map { info(it, 1f, 1f) }, null)
    }

    private fun decode(source: LuminanceSource, scanType: UTSArray<String>): List<Result> {
        // Names not in FORMATS add nothing, so ["qrCode","pdf417"] gives [QR_CODE, PDF_417]. If no
        // name is known, POSSIBLE_FORMATS is left out and zxing tries every format.
        val formats = scanType.flatMap { FORMATS[it] ?: emptyList() }
        val hints = HashMap<DecodeHintType, Any>()
        hints[DecodeHintType.TRY_HARDER] = true
        if (formats.isNotEmpty()) hints[DecodeHintType.POSSIBLE_FORMATS] = formats
        // GenericMultipleBarcodeReader can return several codes from one image, and a
        // NotFoundException from it means there were none.
        return try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints).toList()
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    private fun info(r: Result, sx: Float, sy: Float): BarcodeInformation {
        // The area is the bounding box of the result points scaled by sx and sy: points (100,50),
        // (300,50) and (100,250) at 0.5 give [50,25,100,100]; no points give [0,0,0,0].
        val xs = r.resultPoints.orEmpty().filterNotNull().map { it.x * sx }
        val ys = r.resultPoints.orEmpty().filterNotNull().map { it.y * sy }
        val left = (xs.minOrNull() ?: 0f).toInt()
        val top = (ys.minOrNull() ?: 0f).toInt()
        val area = listOf(left, top, (xs.maxOrNull() ?: 0f).toInt() - left, (ys.maxOrNull() ?: 0f).toInt() - top)
        // The raw bytes are the byte segments joined in order when zxing gives them, else
        // rawBytes, else the text's bytes.
        @Suppress("UNCHECKED_CAST")
        val segments = r.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as List<ByteArray>?
        val raw = segments?.fold(ByteArray(0)) { a, b -> a + b } ?: r.rawBytes ?: r.text.toByteArray()
        // scanType is zxing's enum name, such as "QR_CODE".
        return BarcodeInformation(r.text, r.barcodeFormat.name, "UTF-8", Base64.encodeToString(raw, Base64.NO_WRAP), area)
    }
}
