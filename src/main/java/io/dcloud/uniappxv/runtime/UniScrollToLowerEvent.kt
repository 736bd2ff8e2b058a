/*
 * Event carrying a UniScrollToLowerEventDetail, which can be replaced after creation.
 */
package io.dcloud.uniappxv.runtime

import androidx.annotation.Keep

@Keep class UniScrollToLowerEvent(type: String, @Keep @Suppress("WRONG_MODIFIER_TARGET") public var detail: UniScrollToLowerEventDetail) : UniEvent(type) {
}
