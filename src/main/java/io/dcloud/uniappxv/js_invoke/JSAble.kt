/*
 * An object backed by a JS object handle, where zero means none.
 */
package io.dcloud.uniappxv.js_invoke

interface JSAble {
    var nativeHandle: Long
}
