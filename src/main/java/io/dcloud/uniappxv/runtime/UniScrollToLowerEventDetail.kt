/*
 * Adds nothing to the upper-edge detail and reuses its direction field and toString.
 */
package io.dcloud.uniappxv.runtime

import androidx.annotation.Keep

@Keep public class UniScrollToLowerEventDetail(direction: String) : UniScrollToUpperEventDetail(direction) {
}
