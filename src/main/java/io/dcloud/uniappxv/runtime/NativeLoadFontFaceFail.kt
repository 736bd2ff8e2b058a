/*
 * Failure passed to loadFontFace fail callbacks; errSubject defaults to "uni-loadFontFace".
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniapp.UniError

data class NativeLoadFontFaceFail(
    override var errSubject: String = "uni-loadFontFace",
    override var errCode: Number,
    override var errMsg: String
) : UniError(errSubject, errCode, errMsg)
