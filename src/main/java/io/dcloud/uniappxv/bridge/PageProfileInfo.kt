/*
 * Holds two timing values for a page, and both default to zero.
 */
package io.dcloud.uniappxv.bridge

data class PageProfileInfo(
    val flexNodeCreateTime: Float = 0f,
    val layoutTime: Float = 0f,
)
