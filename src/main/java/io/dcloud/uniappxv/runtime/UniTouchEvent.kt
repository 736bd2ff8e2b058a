/*
 * Touch event carrying current and changed touch lists; cancelable and bubbles start true and stay
 * writable through private backing fields.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSArray

class UniTouchEvent(type: String, val touches: UTSArray<UniTouch>, val changedTouches: UTSArray<UniTouch>) : UniEvent(type) {
    private var cancelable3: Boolean = true

    override var cancelable: Boolean
        get() {
            return cancelable3
        }
        set(value) {
            cancelable3 = value
        }

    private var bubbles3: Boolean = true

    override var bubbles: Boolean
        get() {
            return bubbles3
        }
        set(value) {
            bubbles3 = value
        }

    override fun preventDefault() {
        // Instead of a default action, asks the target to stop parent interception; nothing
        // happens while target is null.
        target?.preventParentInterception(true)
    }
}
