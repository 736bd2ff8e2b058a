/*
 * Declares the five operations of the secure network API; each takes an options object and returns
 * Unit, leaving results to the callbacks in those options.
 */
package uts.sdk.modules.DCloudUniSecureNetwork

interface SecureNetworkManager {
	fun encryptGetClientKeyPayload(options: EncryptGetClientKeyPayloadOptions) : Unit;
	fun setClientKey(options : SetClientKeyOptions) : Unit;
	fun encrypt(options : EncryptOptions) : Unit;
	fun decrypt(options : DecryptOptions) : Unit;
	fun hasClientKey(options : HasClientKeyOptions) : Unit;
}
