/*
 * Declares an empty open class with no members of its own.
 */
package io.dcloud.uniappxv.vue.vapor

open class NativeViewRecycleContext
