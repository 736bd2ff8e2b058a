/*
 * Holds pause, resume and stop callbacks, which must be assigned before any of them is read.
 */
package io.dcloud.uniappxv.vue.reactivity

open class WatchHandle()
{
    open lateinit var pause: () -> Unit

    open lateinit var resume: () -> Unit

    open lateinit var stop: () -> Unit
}
