/*
 * Wraps a JSON object to be turned into a client key payload, with optional callbacks that receive
 * a JSON result or a SecureNetworkFail; unlike the other option types it carries no spaceId or
 * provider.
 */
package uts.sdk.modules.DCloudUniSecureNetwork

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class EncryptGetClientKeyPayloadOptions : UTSObject {
	@JsonNotNull
	open lateinit var data : UTSJSONObject

	open var success : ((res : UTSJSONObject) -> Unit)? = null
	
	open var fail : ((res : SecureNetworkFail) -> Unit)? = null
	
	constructor(
		data : UTSJSONObject,
		success : ((res : UTSJSONObject) -> Unit)? = null,
		fail : ((res : SecureNetworkFail) -> Unit)? = null,
	) : super(){
		this.data = data
		this.success = success
		this.fail = fail
	}
}
