/*
 * Field-less success object that succeed passes to success and complete.
 */
package uts.sdk.modules.DCloudUniInstallWgt

open class InstallWgtSuccessImpl : InstallWgtSuccess {
	constructor() : super() {
	}
}
