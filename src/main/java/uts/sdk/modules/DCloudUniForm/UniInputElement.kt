/*
 * Backs an input element whose state lives in its own fields, or in a native editor view that it
 * reaches through a weak reference. The setters for value, disabled and type store the new value
 * locally and push it to the view when one is attached. The value getter prefers the view's text.
 * The "value" attribute goes through the same property, so attribute and property access stay in
 * step.
 */
package uts.sdk.modules.DCloudUniForm

import io.dcloud.uniappxv.runtime.UniViewElementImpl
import java.lang.ref.WeakReference

/** The `input` element: holds the native view of its editor (NativeInputView) and answers for it. */
open class UniInputElement : UniViewElementImpl() {
	public override var tagName: String = "INPUT"
	public override var nodeName: String = "INPUT"
	@get:JvmName("inputViewRef") @set:JvmName("inputViewRef")
	var inputView: WeakReference<*>? = null
	private var initialValue: String = ""
	var name: String = ""
	var disabled: Boolean = false
		set(value) { field = value; view()?.updateDisabled(value) }
	var autofocus: Boolean = false
	var type: String = "text"
		set(value) { field = value; view()?.updateType(value) }

	fun setInputView(view: WeakReference<NativeInputView>?) {
		inputView = view
	}

	fun getInputView(): WeakReference<*>? = inputView

	/**
	 * The safe cast gives null when the reference was cleared or holds another kind of object, so
	 * every update then does nothing.
	 */
	private fun view(): NativeInputView? = inputView?.get() as? NativeInputView

	/** The editor's text (what was typed), or the value set before it exists. */
	var value: String
		get() = view()?.getValue() ?: initialValue
		set(value) {
			// Stored even when a view exists, so the value still answers the getter after the view
			// is collected.
			initialValue = value
			view()?.updateValue(value)
		}

	override fun getAttribute(key: String): String? = if (key == "value") value else super.getAttribute(key)

	override fun getAnyAttribute(key: String): Any? = if (key == "value") value else super.getAnyAttribute(key)

	override fun setAttribute(key: String, value: String) {
		if (key == "value") this.value = value else super.setAttribute(key, value)
	}

	override fun focus() {
		view()?.updateFocus(true)
	}

	override fun blur() {
		view()?.updateFocus(false)
	}
}
