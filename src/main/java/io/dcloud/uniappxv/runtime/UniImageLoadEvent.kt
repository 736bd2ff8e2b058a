package io.dcloud.uniappxv.runtime

/**
 * Image "load" event that carries the loaded size in detail.
 */
class UniImageLoadEvent(public var detail: UniImageLoadEventDetail) : UniEvent("load") {
}
