/*
 * Line-height kinds; Normal is the only value defined here.
 */
package io.dcloud.uniappxv.runtime

enum class UniCSSLineHeightType {
    Normal
}
