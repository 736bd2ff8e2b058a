/*
 * Adds image source, with and without an asyn flag, plus display mode, lazy loading and fade-in.
 */
package io.dcloud.uniappxv.runtime

interface UniNativeImageView : UniNativeBaseView {
    fun src(value: String, asyn: Boolean)
    fun mode(value: Int)
    fun lazyLoad(value: Boolean)
    fun src(value: String)
    fun fadeShow(value: Boolean)
}
