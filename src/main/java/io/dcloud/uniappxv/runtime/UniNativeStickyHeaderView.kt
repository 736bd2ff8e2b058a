/*
 * Marks a sticky header view; it declares nothing beyond UniNativeBaseView.
 */
package io.dcloud.uniappxv.runtime

interface UniNativeStickyHeaderView : UniNativeBaseView {
}
