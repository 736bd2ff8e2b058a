package uts.sdk.modules.DCloudUniForm

import io.dcloud.uniappxv.runtime.UniViewElementImpl
import java.lang.ref.WeakReference

/** The `textarea` element: holds the native view of its editor (NativeTextareaView) and answers for it. */
open class UniTextareaElement : UniViewElementImpl() {
	public override var tagName: String = "TEXTAREA"
	public override var nodeName: String = "TEXTAREA"
	var textareaView: WeakReference<*>? = null
	private var initialValue: String = ""
	var name: String = ""
	var disabled: Boolean = false
		set(value) { field = value; view()?.updateDisabled(value) }
	var autofocus: Boolean = false

	private fun view(): NativeTextareaView? = textareaView?.get() as? NativeTextareaView

	/** The editor's text (what was typed), or the value set before it exists. */
	var value: String
		get() = view()?.getValue() ?: initialValue
		set(value) {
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
