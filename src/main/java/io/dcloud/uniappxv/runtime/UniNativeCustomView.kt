/*
 * Marks a custom native view; it adds no members to UniNativeBaseView.
 */
package io.dcloud.uniappxv.runtime

interface UniNativeCustomView : UniNativeBaseView {
}
