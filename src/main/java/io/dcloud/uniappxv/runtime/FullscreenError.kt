/*
 * Error type for fullscreen requests, with its subject fixed to "fullscreen".
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniapp.UniError

open class FullscreenError : UniError {

	constructor(errCode: Number, errMsg: String) : super("fullscreen", errCode = errCode, errMsg = errMsg)
}
