/*
 * Event of type "itemclick" whose mutable detail holds optional src and href strings.
 */
package io.dcloud.uniappxv.runtime

open class UniNativeRichTextNativeViewOnClickEvent(
    var detail: UniNativeRichTextNativeViewOnClickEventDetail
) : UniEvent("itemclick")
