/*
 * Scroll event whose replaceable detail carries scroll positions, content size and deltas.
 */
package io.dcloud.uniappxv.runtime

public class UniScrollEvent(type: String, public var detail: UniScrollEventDetail) : UniEvent(type) {
}
