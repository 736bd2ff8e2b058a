/*
 * Payload of the native view init event, exposing the element that was initialized.
 */
package io.dcloud.uniappxv.runtime

class UniNativeViewInitEventDetail(
    val element: UniNativeViewElement
)
