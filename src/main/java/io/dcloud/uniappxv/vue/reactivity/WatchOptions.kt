/*
 * Optional watcher settings, each null by default; WatcherEffect reads deep, once and immediate,
 * and onTrack and onTrigger only in dev builds.
 */
package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uts.UTSObject

open class WatchOptions(
    open var flush: String? = null,
    open var immediate: Boolean? = null,
    open var deep: Any? = null,
    open var once: Boolean? = null,
    open var onTrack: ((event: DebuggerEvent) -> Unit)? = null,
    open var onTrigger: ((event: DebuggerEvent) -> Unit)? = null

) : UTSObject()
