package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSArray

class UniTouchEvent(type: String, val touches: UTSArray<UniTouch>, val changedTouches: UTSArray<UniTouch>) : UniEvent(type) {
    private var cancelable3: Boolean = true

    override fun getCancelable(): Boolean {
        return cancelable3
    }

    override fun setCancelable(value: Boolean) {
        cancelable3 = value
    }

    private var bubbles3: Boolean = true

    override fun getBubbles(): Boolean {
        return bubbles3
    }

    override fun setBubbles(value: Boolean) {
        bubbles3 = value
    }

    override fun preventDefault() {
        target?.preventParentInterception(true)
    }
}
