/*
 * Options for loading a native font face: family and source, plus optional success, fail and
 * complete callbacks.
 */
package io.dcloud.uniappxv.runtime

data class NativeLoadFontFaceOptions(
    var family: String? = null,
    var source: String? = null,
    var success: ((Any?) -> Unit)? = null,
    var fail: ((NativeLoadFontFaceFail) -> Unit)? = null,
    var complete: ((Any?) -> Unit)? = null
)
