/*
 * Holds resolved teleport settings: an optional target string and two flags that default to false.
 */
package io.dcloud.uniappxv.vue.vapor

class TeleportProps (var to: String? = null, var disabled: Boolean = false, var defer: Boolean = false) {}
