/*
 * Pairs an event type with a UniRefresherEventDetail holding one dy value.
 */
package io.dcloud.uniappxv.runtime

import androidx.annotation.Keep

@Keep
public class UniRefresherEvent (
    type: String,
    @Keep
    @Suppress("WRONG_MODIFIER_TARGET")
    public val detail: UniRefresherEventDetail
) : UniEvent(type) {
}
