/*
 * Marker type for the body of a nested scroll, adding nothing to UniElement.
 */
package io.dcloud.uniappxv.runtime

interface UniNestedScrollBodyElement : UniElement {
}
