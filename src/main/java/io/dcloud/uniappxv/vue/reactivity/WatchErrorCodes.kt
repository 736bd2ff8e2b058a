/*
 * Shared, mutable numeric codes that tag watch getter, callback and cleanup errors.
 */
package io.dcloud.uniappxv.vue.reactivity

open class WatchErrorCodes()
{
    companion object {
        var WATCH_GETTER: Number = 2

        var WATCH_CALLBACK: Number = 3

        var WATCH_CLEANUP: Number = 4
    }
}
