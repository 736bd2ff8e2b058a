package io.dcloud.uniappxv.runtime

/**
 * Image "error" event that carries the failure message in detail.
 */
class UniImageErrorEvent(public var detail: UniImageErrorEventDetail) : UniEvent("error") {
}
