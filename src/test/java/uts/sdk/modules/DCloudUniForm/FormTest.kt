/*
 * Builds an input element on a bare engine page, gives it a native view and has the module make
 * the editor for that view through the bridge. Typing is simulated by committing text through the
 * EditText's input connection, as a keyboard would. Each test then reads the value back through
 * the editor, the element and the input events the view dispatches.
 */
package uts.sdk.modules.DCloudUniForm

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import io.dcloud.uniappxv.Engine
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The input element and its editor as the input component's JavaScript makes and reads them (`_uni-form`). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FormTest {
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-form", methodId, arrayOf(*args))

    /** An input element with its native view, and the editor made for it with [maxLength]. */
    private fun input(events: MutableList<String>, maxLength: Int): Triple<UniInputElement, UniNativeViewElement, Any?> {
        val page = Engine.start()
        val input = page.createCustomNativeElement("input", false) as UniInputElement
        Engine.render(page, input)
        page.getBodyElement().appendChild(input)
        val view = page.createNativeViewElement()
        Engine.render(page, view)
        input.appendChild(view)
        // The listener reads the value from the event's detail, so events holds exactly what each
        // input event reported.
        view.addEventListener<UniNativeViewEvent, Unit>("input") { events.add(it.detail["value"] as String) }
        val editor = UTSBridge.getJavaScriptClassInstance(call(0, view, null, null, null, null, null, null, null, null,
            "", "text", false, -1, -1, false, false, -1, "done", false, true, false, false, maxLength, "", 0) as Int)
        Engine.idle()
        events.clear() // the initial value set
        return Triple(input, view, editor)
    }

    private fun type(view: UniNativeViewElement, text: String) {
        val editText = view.nativeView!!.getAndroidView() as EditText
        // commitText with newCursorPosition 1 places the cursor after the inserted text, as a
        // keyboard commit does.
        editText.onCreateInputConnection(EditorInfo())!!.commitText(text, 1)
        Engine.idle()
    }

    @Test
    fun typedTextReachesTheValueAndTheInputEvent() {
        val events = ArrayList<String>()
        val (input, view, editor) = input(events, -1)
        type(view, "hello")
        // All three readings agree, and single() proves the whole commit produced exactly one
        // input event.
        assertEquals(listOf("hello", "hello", "hello"), listOf(call(3, editor), call(41, input), events.single()))
    }

    @Test
    fun textPastMaxLengthIsCutAndNotReported() {
        val events = ArrayList<String>()
        val (input, view, _) = input(events, 3)
        type(view, "hello")
        // A limit of 3 cuts "hello" to "hel", and the one event carries the cut text, never the
        // typed one.
        assertEquals("hel", input.value)
        assertEquals(listOf("hel"), events)
    }

    @Test
    fun aFontSizeInPxIsTheSizeOfItsNumber() {
        val (_, view, editor) = input(ArrayList(), -1)
        val editText = view.nativeView!!.getAndroidView() as EditText
        call(23, editor, "20")
        val size = editText.textSize
        call(23, editor, "30px")
        // A bare "20" and "30px" are both read as that many px, so the second size is 1.5 times
        // the first.
        assertEquals(size * 1.5f, editText.textSize, 0.01f)
    }
}
