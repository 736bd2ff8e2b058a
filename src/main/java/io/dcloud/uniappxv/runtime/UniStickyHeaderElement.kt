/*
 * Marker interface for sticky header elements, adding no members.
 */
package io.dcloud.uniappxv.runtime

interface UniStickyHeaderElement : UniElement {
}
