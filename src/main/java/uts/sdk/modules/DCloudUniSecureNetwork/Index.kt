/*
 * Holds the error code table, a helper that maps unknown codes to the generic failure, and the
 * accessor for the shared manager.
 */
package uts.sdk.modules.DCloudUniSecureNetwork

import io.dcloud.uts.Map
import io.dcloud.uts._uA

val SecureNetworkErrors = Map<Number, String>(
    _uA(
		_uA(10001, "unimpsdk or playground is not support"), 
		_uA(10002, "params is null"), 
		_uA(10003, "app key is null"), 
		_uA(10004, "encrypt client key payload fail"), 
		_uA(10005, "native json format error"), 
		_uA(10006, "json format error"), 
		_uA(10007, "client key data is illegal"), 
		_uA(10008, "client key is null"), 
		_uA(10009, "encrypt fail"), 
		_uA(100010, "decrypt fail"), 
		_uA(100011, "secure network fail")
	)
);

/**
 * Codes found in the table pass through unchanged; any code missing from it, such as 42, comes
 * back as 100011, the generic secure network failure.
 */
fun getErrcode(errCode : Number) : Number {
	val err = SecureNetworkErrors.get(errCode);
	if (err == null) {
		return 100011;
	}
	return errCode;
}

/**
 * Hands out the shared instance typed as SecureNetworkManager, so callers see only the interface
 * methods.
 */
fun __getSecureNetworkManager() : SecureNetworkManager {
	val __pack = SecureNetworkManagerImpl.getInstance();
	return (__pack as SecureNetworkManager);
}
