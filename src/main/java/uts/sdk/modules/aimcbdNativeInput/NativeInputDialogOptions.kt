/*
 * Script-facing options for the dialog entry points. Every field is @JsonNotNull and showPaste
 * defaults to false. openNative trims the strings and replaces a maxlength of zero or less with
 * 140.
 */
package uts.sdk.modules.aimcbdNativeInput

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NativeInputDialogOptions(
	@JsonNotNull
	open var title: String,
	@JsonNotNull
	open var placeholder: String,
	@JsonNotNull
	open var value: String,
	@JsonNotNull
	open var maxlength: Number,
	@JsonNotNull
	open var confirmText: String,
	@JsonNotNull
	open var cancelText: String,
	@JsonNotNull
	open var filterMode: String,
	@JsonNotNull
	open var showPaste: Boolean = false,
	/** locale, normalized to one of: zh-Hans | zh-Hant | en | ru */
	@JsonNotNull
	open var locale: String,
) : UTSObject()
