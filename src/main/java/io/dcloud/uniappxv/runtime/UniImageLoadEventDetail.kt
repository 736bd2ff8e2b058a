package io.dcloud.uniappxv.runtime

/**
 * Holds the width and height carried by an image load event.
 */
class UniImageLoadEventDetail(public var width: Number, public var height: Number) {
}
