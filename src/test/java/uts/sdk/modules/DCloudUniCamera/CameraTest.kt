/*
 * Drives the camera module through numbered UTSBridge methods on "_uni-camera", as the app's
 * scripts do. startCamera puts a camera element and its native view on the started page, records
 * their initdone, error and stop events, and makes a camera instance for the view with "back".
 * giveTheHostACamera adds a Robolectric back camera and grants CAMERA; the tests that expect a
 * working camera call it first. The tests cover scanning a photo with the returned scanner, taking
 * a photo from a frame handed to the bound ImageCapture, setting zoom through a context, and the
 * error event on denied permission.
 */
package uts.sdk.modules.DCloudUniCamera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager as SystemCameraManager
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.dcloud.uniapp.extapi.createCameraContext
import io.dcloud.uniappxv.Engine
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The camera and the barcode scanner it is given at start, as the app's JavaScript calls them (`_uni-camera`). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Spreads the arguments into the array that invokeUTSMethod takes; callers cast the answer
     * themselves.
     */
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-camera", methodId, arrayOf(*args))

    @Test
    fun theScannerInstalledAtStartReadsAQrCodeFromAPhoto() {
        Engine.start()
        // Method 1 answers an instance id, and getJavaScriptClassInstance turns it into the
        // scanner object that method 40 takes as its first argument.
        val scanner = UTSBridge.getJavaScriptClassInstance(call(1) as Int)
        val matrix = QRCodeWriter().encode("uni-app x", BarcodeFormat.QR_CODE, 200, 200)
        val qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (y in 0 until 200) for (x in 0 until 200) qr.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val file = tmp.newFile("qr.png").apply { outputStream().use { qr.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val found = ArrayList<BarcodeInformation>()
        val listener = object : AndroidScannerListener {
            override fun onScanSuccess(barcodeInformation: UTSArray<BarcodeInformation>, screenShot: ScreenShot?) { found.addAll(barcodeInformation) }
            override fun onScanFailure(error: String) = throw AssertionError(error)
            override fun onLight(light: Boolean) {}
            override fun needZoom() {}
        }
        // The option keys are spelled as the module reads them, including
        // "androidScannerListenner"; found is checked right after, so the scan completes within
        // this call.
        call(40, scanner, _uO("context" to UTSAndroid.getAppContext(), "filePath" to file.path, "scanType" to UTSArray.of("qrCode"), "androidScannerListenner" to listener))
        assertEquals("uni-app x", found.single().result)
    }

    /** A camera element with its native view, and the camera instance the camera component's JS makes for it. */
    private fun startCamera(events: MutableList<UniNativeViewEvent>): Pair<UniCameraElement, UniNativeViewElement> {
        val page = Engine.start()
        val element = page.createCustomNativeElement("camera", false) as UniCameraElement
        Engine.render(page, element)
        page.getBodyElement().appendChild(element)
        val view = page.createNativeViewElement()
        view.id = "uni-camera-bW5hdGl2ZS1jYW1lcmE="
        Engine.render(page, view)
        element.appendChild(view)
        // Listeners are added before the instance is made and the loopers idle, so the event fired
        // while the camera starts is recorded.
        for (type in listOf("initdone", "error", "stop")) view.addEventListener<UniNativeViewEvent, Unit>(type) { events.add(it) }
        // Method 25 makes the camera instance for the view, method 26 is given "back", and
        // Engine.idle lets the start finish before returning.
        val instance = UTSBridge.getJavaScriptClassInstance(call(25, view) as Int)
        call(26, instance, "back")
        Engine.idle()
        return element to view
    }

    /** The host's back camera (zoom up to 4), and the app's permission to use it. */
    private fun giveTheHostACamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // A maximum digital zoom of 4 comes back to the element as the "maxzoom" detail, 4f, of
        // initdone.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        shadowOf(UTSAndroid.getAppContext().getSystemService(Context.CAMERA_SERVICE) as SystemCameraManager).addCamera("0", characteristics)
        // With CAMERA granted, no permission request is made; the denial test skips this step and
        // gets the request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @Test
    fun aStartedCameraTakesAPhotoOfTheFrameItIsHanded() {
        val context = UTSAndroid.getAppContext()
        giveTheHostACamera()
        val events = ArrayList<UniNativeViewEvent>()
        val (element, view) = startCamera(events)
        // Exactly one event arrives, initdone with maxzoom 4f, and the view now shows a
        // PreviewView.
        assertEquals(listOf("initdone" to 4f), events.map { it.type to it.detail["maxzoom"] })
        assertTrue(view.nativeView!!.getAndroidView() is PreviewView)

        val answers = ArrayList<Any?>()
        // Method 14 takes a photo; both callbacks write into answers, so the single() below fails
        // if neither or both fire.
        call(14, element, _uO("quality" to "high", "success" to UTSCallback({ answers.add(it[0]) }, 1), "fail" to UTSCallback({ answers.add(it[0]) }, 2)))
        // Exactly one ImageCapture must be bound. It is handed a 64 by 48 red frame marked with a
        // rotation of 90, and capture must accept it.
        val capture = ProcessCameraProvider.getInstance(context).get().boundUseCases.filterIsInstance<ImageCapture>().single()
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
        assertTrue(capture.capture(ImageProxy(frame, 90)))
        Engine.idle()
        val photo = BitmapFactory.decodeFile((answers.single() as CameraContextTakePhotoResult).tempImagePath)
        // A rotation of 90 swaps the sides: the 64 wide, 48 high frame becomes a photo 48 wide and
        // 64 high.
        assertEquals(listOf(48, 64), listOf(photo.width, photo.height)) // turned upright
        // (24, 32) is the centre of the 48 by 64 photo. The bounds, red above 150 and green below
        // 100 against the source's 200 and 40, leave room for colour shifts in encoding.
        val pixel = photo.getPixel(24, 32)
        assertTrue(Color.red(pixel) > 150 && Color.green(pixel) < 100)
    }

    @Test
    fun theCameraContextIsFoundByItsNativeViewsId() {
        giveTheHostACamera()
        startCamera(ArrayList())
        // Method 38 answers an instance id, and method 45 sets zoom 2 through it;
        // createCameraContext with no arguments then reads back 2f.
        call(45, UTSBridge.getJavaScriptClassInstance(call(38) as Int), _uO("zoom" to 2))
        assertEquals(2f, createCameraContext()!!.getCurrentZoom())
    }

    @Test
    fun withoutCameraPermissionTheCameraReportsItsError() {
        val events = ArrayList<UniNativeViewEvent>()
        val (_, view) = startCamera(events)
        val activity = view.getAndroidActivity()!!
        // Without the grant, starting the camera asked for CAMERA and nothing else.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The test answers with the request's own code and a denial; after idling, exactly one
        // error event carries "permission denied".
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Engine.idle()
        assertEquals(listOf("error" to "permission denied"), events.map { it.type to it.detail["error"] })
    }
}
