/*
 * Builds an error tagged with the module subject and takes its message from the error table by
 * code.
 */
package uts.sdk.modules.DCloudUniSecureNetwork

import io.dcloud.uniapp.UniError

open class SecureNetworkFailImpl : UniError, SecureNetworkFail {
	override lateinit var errCode : Number
	
	constructor(errCode : Number) : super() {
		this.errSubject = "uni-secure-network"
		this.errCode = errCode
		// A code absent from the table gets an empty message instead of null.
		this.errMsg = SecureNetworkErrors.get(errCode) ?: "";
	}
}
