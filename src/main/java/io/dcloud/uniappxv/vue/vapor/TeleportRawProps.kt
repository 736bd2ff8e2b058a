/*
 * Lazy getter versions of the three teleport settings; each getter is null unless supplied.
 */
package io.dcloud.uniappxv.vue.vapor

class TeleportRawProps (var to: (() -> String)? = null, var disabled: (() -> Boolean)? = null, var defer: (() -> Boolean)? = null) {}
