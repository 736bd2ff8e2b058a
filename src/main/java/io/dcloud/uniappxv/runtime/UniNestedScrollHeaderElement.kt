/*
 * Marker type for the header of a nested scroll, adding nothing to UniElement.
 */
package io.dcloud.uniappxv.runtime

interface UniNestedScrollHeaderElement : UniElement {
}
