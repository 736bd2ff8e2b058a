/*
 * Request passed to installWgt: the package path, an ignoreVersion flag forwarded to the worker,
 * and optional success, fail and complete callbacks.
 */
package uts.sdk.modules.DCloudUniInstallWgt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class InstallWgtOptions : UTSObject {
	/**
	 * A blank value fails with 1030601 before any worker starts.
	 */
	@JsonNotNull
	var filePath: String
	/**
	 * A null value is sent to the worker as false.
	 */
	var ignoreVersion: Boolean?
	var success: ((res: InstallWgtSuccess) -> Unit)?
	var fail: ((res: InstallWgtFail) -> Unit)?
	var complete: ((res: Any) -> Unit)?
	constructor(filePath: String, ignoreVersion: Boolean? = null, success: ((res: InstallWgtSuccess) -> Unit)? = null, fail: ((res: InstallWgtFail) -> Unit)? = null, complete: ((res: Any) -> Unit)? = null) : super() {
		this.filePath = filePath
		this.ignoreVersion = ignoreVersion
		this.success = success
		this.fail = fail
		this.complete = complete
	}
}
