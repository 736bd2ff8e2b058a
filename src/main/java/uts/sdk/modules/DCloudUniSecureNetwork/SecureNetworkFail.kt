/*
 * Narrows the platform error type by requiring a writable numeric errCode.
 */
package uts.sdk.modules.DCloudUniSecureNetwork

import io.dcloud.uniapp.IUniError

interface SecureNetworkFail : IUniError {
	override var errCode : Number
}
