/*
 * Nullable src and href strings carried by the "itemclick" event.
 */
package io.dcloud.uniappxv.runtime

class UniNativeRichTextNativeViewOnClickEventDetail(
    var src: String?,
    var href: String?
)
