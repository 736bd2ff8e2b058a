/*
 * Asks whether a client key exists for a given spaceId and provider; the answer is a Boolean
 * passed to success, and errors come as a SecureNetworkFail passed to fail.
 */
package uts.sdk.modules.DCloudUniSecureNetwork

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class HasClientKeyOptions : UTSObject {
	@JsonNotNull
	open lateinit var spaceId : String
	
	@JsonNotNull
	open lateinit var provider : String
	
	open var success : ((res : Boolean) -> Unit)? = null
	
	open var fail : ((res : SecureNetworkFail) -> Unit)? = null
	
	constructor(
		spaceId : String,
		provider : String,
		success : ((res : Boolean) -> Unit)? = null,
		fail : ((res : SecureNetworkFail) -> Unit)? = null,
	) : super(){
		this.spaceId = spaceId
		this.provider = provider
		this.success = success
		this.fail = fail
	}
}
