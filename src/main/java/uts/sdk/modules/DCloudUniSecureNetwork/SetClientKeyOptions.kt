/*
 * Carries a request to store a client key for a spaceId and provider, along with a second key
 * string. It also carries optional callbacks that get a Boolean or a SecureNetworkFail.
 */
package uts.sdk.modules.DCloudUniSecureNetwork

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SetClientKeyOptions : UTSObject {
	@JsonNotNull
	open lateinit var spaceId : String

	@JsonNotNull
	open lateinit var provider : String
	
	@JsonNotNull
	open lateinit var clientKey : String

	@JsonNotNull
	open lateinit var key : String
	
	open var success : ((res : Boolean) -> Unit)? = null
	
	open var fail : ((res : SecureNetworkFail) -> Unit)? = null
	
	/**
	 * All four strings are required here; only the callbacks may be omitted.
	 */
	constructor(
		spaceId : String,
		provider : String,
		clientKey : String,
		key : String,
		success : ((res : Boolean) -> Unit)? = null,
		fail : ((res : SecureNetworkFail) -> Unit)? = null,
	) : super(){
		this.spaceId = spaceId
		this.provider = provider
		this.clientKey = clientKey
		this.key = key
		this.success = success
		this.fail = fail
	}
}
