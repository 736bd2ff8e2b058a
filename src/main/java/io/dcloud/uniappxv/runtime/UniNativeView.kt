/*
 * Names the plain native view type; it adds nothing to UniNativeBaseView.
 */
package io.dcloud.uniappxv.runtime

interface UniNativeView : UniNativeBaseView {
}
