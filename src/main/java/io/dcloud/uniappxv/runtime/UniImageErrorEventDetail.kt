package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

/**
 * Holds the error message delivered with an image error event.
 */
class UniImageErrorEventDetail(public var errMsg: String) : UTSObject() {
}
