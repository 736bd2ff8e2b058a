package io.dcloud.uniapp.extapi

/**
 * Every async API result carries an errMsg that implementations may reassign.
 */
interface AsyncApiResult {
	var errMsg: String;
}

/** The result an API's success callback gets. */
open class AsyncApiSuccessResult(override var errMsg: String) : AsyncApiResult
