/*
 * Pairs an event type with a UniScrollToUpperEventDetail that can be replaced after creation.
 */
package io.dcloud.uniappxv.runtime

import androidx.annotation.Keep

@Keep public class UniScrollToUpperEvent(type: String, @Keep @Suppress("WRONG_MODIFIER_TARGET") public var detail: UniScrollToUpperEventDetail) : UniEvent(type) {
}
