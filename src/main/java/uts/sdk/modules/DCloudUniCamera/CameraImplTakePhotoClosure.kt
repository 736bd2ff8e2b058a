/*
 * Handles an in-memory CameraX capture by turning it into an upright bitmap and mirroring it for
 * the front camera when asked. It then saves the bitmap as JPEG through CameraImpl helpers and
 * posts either the file path or the error message to the callbacks.
 */
package uts.sdk.modules.DCloudUniCamera

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import java.io.File

class CameraImplTakePhotoClosure internal constructor(private val selfieMirror: Boolean, private val impl: CameraImpl, private val quality: String?, private val success: ICallBack?, private val fail: ICallBack?) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        super.onCaptureSuccess(image)
        var imageBitmap = image.toBitmap()

        val rotationDegrees = image.imageInfo.rotationDegrees
        // The proxy is closed as soon as the bitmap and rotation have been read, because CameraX
        // keeps the image buffer until close; every later step uses only the bitmap.
        image.close()
        // A rotation of 0 skips the copy; a rotation of 90 turns a 4000x3000 bitmap into a
        // 3000x4000 one.
        if (rotationDegrees != 0) {
            val matrix = Matrix()
            matrix.postRotate(rotationDegrees.toFloat())
            imageBitmap = Bitmap.createBitmap(
                imageBitmap,
                0,
                0,
                imageBitmap.width,
                imageBitmap.height,
                matrix,
                true
            )
        }

        if (this.selfieMirror && this.impl.cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) {
            imageBitmap = this.impl.mirrorBitmap(imageBitmap)
        }

        val file = this.impl.getPicFile()
        this.impl.compressAndSaveBitmap(
            imageBitmap,
            this.impl.getJpegQuality(this.quality),
            file
        )

        // Posting to the main looper means the callbacks run on the main thread, whichever thread
        // delivered the capture.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            success?.callback("takephotosuccess", file.absolutePath)
        }
    }

    override fun onError(exception: ImageCaptureException) {
        super.onError(exception)

        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            fail?.callback("takephotofail", exception.message)
        }
    }
}
