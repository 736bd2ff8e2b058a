/*
 * Marker interface for sticky section elements, adding no members.
 */
package io.dcloud.uniappxv.runtime

interface UniStickySectionElement : UniElement {
}
