/*
 * Custom event with a UTSJSONObject detail, which defaults to a new empty object when omitted.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSJSONObject

open class UniNativeViewEvent : UniCustomEvent<UTSJSONObject> {
    final override var detail: UTSJSONObject

    constructor(type: String, detail: UTSJSONObject = UTSJSONObject()) : super(type, detail) {
        this.detail = detail
    }
}
