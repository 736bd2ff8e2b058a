/*
 * Custom event whose detail wraps a native view element; UniNativeViewElementImpl dispatches it
 * with type "init".
 */
package io.dcloud.uniappxv.runtime

class UniNativeViewInitEvent : UniCustomEvent<UniNativeViewInitEventDetail> {
    override var detail: UniNativeViewInitEventDetail

    constructor(type: String, detail: UniNativeViewInitEventDetail) : super(type, detail) {
        this.detail = detail
    }
}
