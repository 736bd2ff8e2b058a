/*
 * Builds a failure from a code, optional message and optional cause, filling errMsg from
 * InstallWgtErrors when the message is empty.
 */
package uts.sdk.modules.DCloudUniInstallWgt

import io.dcloud.uniapp.SourceError
import io.dcloud.uniapp.UniError
import io.dcloud.uts.numberEquals

open class InstallWgtFailImpl : UniError, InstallWgtFail {
	override lateinit var errCode: Number

	constructor(
		errCode: Number,
		message: String,
		cause: String
	) : super() {
		this.errSubject = UniInstallWgtErrorSubject
		this.errCode = errCode
		// For example, code 103605 with an empty message gives "WGT resource installation failed";
		// a code missing from the map gives an empty errMsg.
		val actualMessage = if (message.length > 0) message else InstallWgtErrors[this.errCode] ?: ""
		this.errMsg = actualMessage
		// For any other code, a given cause is dropped.
		if ((numberEquals(this.errCode, 103602) || numberEquals(this.errCode, 103612)) && cause.length > 0) {
			this.cause = SourceError(cause)
		}
	}
}
