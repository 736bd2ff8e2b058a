/*
 * Marker interface with no members beyond UniElement, kept by @Keep.
 */
package io.dcloud.uniappxv.runtime

import androidx.annotation.Keep

@Keep public open interface UniScrollViewElement : UniElement {
}
