/*
 * Page event that also carries the page it refers to.
 */
package io.dcloud.uniappxv.runtime

open class UniPageRestartEvent(type: String, page: UniPage) : UniPageEvent(type) {
    val page = page;
}
