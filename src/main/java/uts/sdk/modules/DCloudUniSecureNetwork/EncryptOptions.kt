/*
 * Bundles an encrypt request: the plain string data, the spaceId and provider that pick the
 * target, and optional callbacks for a JSON result or a SecureNetworkFail.
 */
package uts.sdk.modules.DCloudUniSecureNetwork

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class EncryptOptions : UTSObject {
	@JsonNotNull
	open lateinit var data : String
	
	@JsonNotNull
	open lateinit var spaceId : String
	
	@JsonNotNull
	open lateinit var provider : String
	
	open var success : ((res : UTSJSONObject) -> Unit)? = null
	
	open var fail : ((res : SecureNetworkFail) -> Unit)? = null
	
	/**
	 * Success and fail default to null, so a caller may pass only the three strings.
	 */
	constructor(
		data : String,
		spaceId : String,
		provider : String,
		success : ((res : UTSJSONObject) -> Unit)? = null,
		fail : ((res : SecureNetworkFail) -> Unit)? = null,
	) : super(){
		this.data = data
		this.spaceId = spaceId
		this.provider = provider
		this.success = success
		this.fail = fail
	}
}
