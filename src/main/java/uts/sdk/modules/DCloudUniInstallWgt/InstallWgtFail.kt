/*
 * Failure payload passed to fail callbacks, carrying a numeric errCode.
 */
package uts.sdk.modules.DCloudUniInstallWgt

import io.dcloud.uniapp.IUniError

open interface InstallWgtFail : IUniError {
	override var errCode: Number
}
