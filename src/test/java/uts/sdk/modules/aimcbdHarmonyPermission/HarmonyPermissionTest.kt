/*
 * Tests the `aimcbd-harmony-permission` request methods 3 and 5, which ask for camera and
 * microphone access in these tests, by answering the runtime permission dialog through
 * Robolectric. Each request takes a two-argument callback, and its first argument is collected in
 * answers. answerDialog moves the looper past the module's delay, checks the single permission
 * asked for, grants it in the shadow application when the result is GRANTED, and sends the result
 * to the launcher. The tests cover a grant, a denial after which method 0 answers true, two
 * identical requests sharing one dialog, and camera and microphone requests getting separate
 * dialogs in turn.
 */
package uts.sdk.modules.aimcbdHarmonyPermission

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** aimcbd-harmony-permission as the app's JavaScript calls it; the test answers the system's permission dialog. */
@RunWith(RobolectricTestRunner::class)
class HarmonyPermissionTest {
    private lateinit var launcher: UniAppActivity
    /**
     * First argument of every request callback, in arrival order.
     */
    private val answers = ArrayList<Any?>()

    @Before
    fun start() {
        launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun request(methodId: Int) =
        UTSBridge.invokeUTSMethod("aimcbd-harmony-permission", methodId, arrayOf({ res: Any?, _: Any? -> answers.add(res) }))

    /** The module waits 280 ms before it asks; the dialog is answered with [result]. */
    private fun answerDialog(permission: String, result: Int) {
        // 300 ms of looper time clears the 280 ms wait, so the permission request has been made
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val asked = shadowOf(launcher).lastRequestedPermission
        assertEquals(listOf(permission), asked.requestedPermissions.toList())
        // Granting in the shadow keeps later permission checks in line with the result passed
        // below; the check by method 2 in the first test depends on it.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(launcher.application).grantPermissions(permission)
        // Reuses the recorded request code, so the result matches the module's own request.
        launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun aRequestAnswersTrueAfterTheGrant() {
        request(3)
        answerDialog(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf<Any?>(true), answers)
        // Its answer is read with no idling, so it comes straight from the granted state.
        request(2) // checkCameraGranted
        assertEquals(listOf<Any?>(true, true), answers)
    }

    @Test
    fun aRequestAnswersFalseAfterADenialAndRemembersDoNotAskAgain() {
        request(5)
        answerDialog(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED)
        assertEquals(listOf<Any?>(false), answers)
        assertEquals(true, UTSBridge.invokeUTSMethod("aimcbd-harmony-permission", 0, arrayOf()))
    }

    @Test
    fun aSecondRequestWhileTheFirstIsOpenSharesItsAnswer() {
        request(3)
        // The second request comes before the 280 ms have passed, so a single dialog answers both
        // callbacks.
        request(3)
        answerDialog(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf<Any?>(true, true), answers)
    }

    @Test
    fun aMicrophoneRequestWhileTheCameraIsAskedGetsItsOwnDialog() {
        request(3)
        // Asked while the camera request is still pending. Each answerDialog checks for exactly
        // one permission, camera first.
        request(5)
        answerDialog(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED)
        answerDialog(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED)
        assertEquals(listOf<Any?>(true, false), answers)
    }
}
