/*
 * Assigns integer codes to event names and sorts those codes into groups. fromName turns an event
 * name string into its code. isDirectElementEvent and isBubblingElementEvent place a code in one
 * of two element groups. Page, key and app codes, the two fullscreen codes and UNKNOWN fall in
 * neither group. The codes are grouped by hundreds, so no two groups share a range.
 */
package io.dcloud.uniappxv.bridge

object BridgeEventType {
    /**
     * fromName returns this for any name it does not know, and neither classifier accepts it.
     */
    const val UNKNOWN = 0

    /**
     * Codes 1 to 6 are the pointer codes, and they are the only codes that isBubblingElementEvent
     * accepts.
     */
    const val CLICK = 1
    const val TOUCH_START = 2
    const val TOUCH_MOVE = 3
    const val TOUCH_END = 4
    const val TOUCH_CANCEL = 5
    const val LONG_PRESS = 6

    const val SCROLL = 100
    const val SCROLL_END = 101
    const val SCROLL_TO_UPPER = 102
    const val SCROLL_TO_LOWER = 103
    const val REFRESHER_PULLING = 104
    const val REFRESHER_ABORT = 105
    const val REFRESHER_REFRESH = 106
    const val REFRESHER_RESTORE = 107

    const val IMAGE_LOAD = 500
    const val IMAGE_ERROR = 501
    const val TRANSITION_END = 502
    const val NATIVE_VIEW_INIT = 503
    const val CUSTOM = 504
    const val NATIVE_VIEW = 505
    const val FULLSCREEN_CHANGE = 506
    const val FULLSCREEN_ERROR = 507
    const val ON_ITEM_CLICK = 508
    const val ON_SELECTION_CHANGE = 509

    const val ON_RESIZE = 200
    const val ON_CLOSE = 201
    const val ON_HIDE = 202
    const val ON_READY = 203
    const val ON_SHOW = 204
    const val ON_RESTART = 205

    const val ON_KEY_DOWN = 300
    const val ON_KEY_UP = 301
    const val ON_KEY_LONG_PRESS = 302
    const val ON_BACK_BUTTON = 303

    const val ON_EXIT = 400
    const val ON_THEME_CHANGE = 401
    const val ON_ERROR = 402
    const val ON_NEW_INTENT = 403

    /**
     * True for the scroll and refresher codes and for the 500-range element codes except
     * FULLSCREEN_CHANGE and FULLSCREEN_ERROR. For example, SCROLL (100) gives true, while
     * FULLSCREEN_CHANGE (506) and CLICK (1) give false.
     */
    fun isDirectElementEvent(eventTypeId: Int): Boolean {
        return when (eventTypeId) {
            SCROLL,
            SCROLL_END,
            SCROLL_TO_UPPER,
            SCROLL_TO_LOWER,
            REFRESHER_PULLING,
            REFRESHER_ABORT,
            REFRESHER_REFRESH,
            REFRESHER_RESTORE,
            IMAGE_LOAD,
            IMAGE_ERROR,
            TRANSITION_END,
            NATIVE_VIEW_INIT,
            CUSTOM,
            NATIVE_VIEW,
            ON_ITEM_CLICK,
            ON_SELECTION_CHANGE -> true

            else -> false
        }
    }

    /**
     * Only codes 1 to 6 return true here, and none of them returns true from isDirectElementEvent,
     * so no code belongs to both groups.
     */
    fun isBubblingElementEvent(eventTypeId: Int): Boolean {
        return when (eventTypeId) {
            CLICK,
            TOUCH_START,
            TOUCH_MOVE,
            TOUCH_END,
            TOUCH_CANCEL,
            LONG_PRESS -> true

            else -> false
        }
    }

    /**
     * Matching is exact and case-sensitive. Element events use lowercase names and page, key and
     * app events use "on" camel-case names, so "onclick" or "Click" gives UNKNOWN. "load" and
     * "error" map to the image codes. CUSTOM and NATIVE_VIEW have no name here, so this never
     * returns them.
     */
    fun fromName(eventType: String): Int {
        return when (eventType) {
            "click" -> CLICK
            "touchstart" -> TOUCH_START
            "touchmove" -> TOUCH_MOVE
            "touchend" -> TOUCH_END
            "touchcancel" -> TOUCH_CANCEL
            "longpress" -> LONG_PRESS
            "scroll" -> SCROLL
            "scrollend" -> SCROLL_END
            "scrolltoupper" -> SCROLL_TO_UPPER
            "scrolltolower" -> SCROLL_TO_LOWER
            "refresherpulling" -> REFRESHER_PULLING
            "refresherabort" -> REFRESHER_ABORT
            "refresherrefresh" -> REFRESHER_REFRESH
            "refresherrestore" -> REFRESHER_RESTORE
            "load" -> IMAGE_LOAD
            "error" -> IMAGE_ERROR
            "transitionend" -> TRANSITION_END
            "init" -> NATIVE_VIEW_INIT
            "fullscreenchange" -> FULLSCREEN_CHANGE
            "fullscreenerror" -> FULLSCREEN_ERROR
            "itemclick" -> ON_ITEM_CLICK
            "selectionchange" -> ON_SELECTION_CHANGE
            "onResize" -> ON_RESIZE
            "onClose" -> ON_CLOSE
            "onHide" -> ON_HIDE
            "onReady" -> ON_READY
            "onShow" -> ON_SHOW
            "onRestart" -> ON_RESTART
            "onKeyDown" -> ON_KEY_DOWN
            "onKeyUp" -> ON_KEY_UP
            "onKeyLongPress" -> ON_KEY_LONG_PRESS
            "onBackButton" -> ON_BACK_BUTTON
            "onExit" -> ON_EXIT
            "onThemeChange" -> ON_THEME_CHANGE
            "onError" -> ON_ERROR
            "onNewIntent" -> ON_NEW_INTENT
            else -> UNKNOWN
        }
    }
}
