/*
 * Drives the aimcbd-native-input module through UTSBridge.invokeUTSMethod and works its dialog as
 * a user would. The first argument is a Kotlin lambda taking (result, error), and each call it
 * gets is recorded in answers. The dialog is found through ShadowDialog.getLatestDialog, and its
 * view tree is walked to find the text field, the buttons and the error label. The options give
 * Chinese title and placeholder with locale "en", and the tests expect English text in the dialog.
 */
package uts.sdk.modules.aimcbdNativeInput

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** aimcbd-native-input as the app's JavaScript calls it; the test types into the dialog and taps its buttons. */
@RunWith(RobolectricTestRunner::class)
class NativeInputTest {
    private val answers = ArrayList<Pair<Any?, Any?>>()

    @Before
    fun start() {
        // No reference to the activity is kept; the dialogs are reached through ShadowDialog
        // alone.
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Empty confirmText and cancelText leave the labels to the module, which the tests expect as
     * "Confirm" and "Cancel".
     */
    private fun options(filterMode: String = "", maxlength: Int = 20) = _uO("title" to "权益兑换", "placeholder" to "请输入兑换码",
        "value" to "", "maxlength" to maxlength, "confirmText" to "", "cancelText" to "", "filterMode" to filterMode,
        "showPaste" to true, "locale" to "en")

    private val answer = { res: Any?, err: Any? -> answers.add(res to err); Unit }

    /**
     * Depth-first walk that lists each view before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun dialogViews() = views(ShadowDialog.getLatestDialog().window!!.decorView)
    private fun field() = dialogViews().filterIsInstance<EditText>().single()
    /**
     * EditText is excluded because it is itself a TextView; single() throws unless exactly one
     * label matches.
     */
    private fun button(label: String) = dialogViews().filterIsInstance<TextView>().single { it !is EditText && it.text.toString() == label }
    /**
     * The error label is the only view expected to use this text colour.
     */
    private fun error() = dialogViews().filterIsInstance<TextView>().single { it.currentTextColor == 0xFFE5484D.toInt() }

    @Test
    fun theDialogAnswersTheTypedTextAndAFailingValidationKeepsItOpen() {
        // A non-empty return rejects the value, with that text as the message; "" accepts it.
        val validate = UTSCallback({ args -> if (args[0] == "BAD") "无效激活码请核对" else "" }, 1)
        UTSBridge.invokeUTSMethod("aimcbd-native-input", 1, arrayOf(answer, options(), validate))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Enter redemption code", field().hint.toString())
        field().setText("BAD")
        // "BAD" fails validation, so the dialog must stay open with the error shown.
        button("Confirm").performClick()
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, error().visibility)
        assertEquals("Invalid activation code, please check", error().text.toString())
        field().setText("GOOD-1")
        // Editing the text hides the previous error.
        assertEquals(View.GONE, error().visibility)
        button("Confirm").performClick()
        assertFalse(dialog.isShowing)
        // Only one answer is recorded, with the accepted text and a null error.
        assertEquals(listOf<Pair<Any?, Any?>>("GOOD-1" to null), answers)
    }

    @Test
    fun theVinModeFiltersTheTextAndWantsSeventeenCharacters() {
        // a second dialog opened over a first cancels the first
        UTSBridge.invokeUTSMethod("aimcbd-native-input", 0, arrayOf(answer, options()))
        // The first dialog is answered with "cancelled" when this one opens.
        UTSBridge.invokeUTSMethod("aimcbd-native-input", 0, arrayOf(answer, options("vin", 17)))
        field().setText("lsv-io123")
        // From "lsv-io123" the lower case is raised, and the "-", "I" and "O" are dropped, which
        // leaves "LSV123".
        assertEquals("LSV123", field().text.toString())
        button("Confirm").performClick()
        // Six characters is short of seventeen, so Confirm shows the length error.
        assertEquals("Enter a 17-character VIN", error().text.toString())
        button("Cancel").performClick()
        // Idling runs work posted by the cancel before the answers are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Pair<Any?, Any?>>(null to "cancelled", null to "cancelled"), answers)
    }
}
