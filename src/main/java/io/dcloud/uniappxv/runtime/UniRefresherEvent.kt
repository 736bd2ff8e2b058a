package io.dcloud.uniappxv.runtime

@Keep
public class UniRefresherEvent (
    type: String,
    @Keep
    @Suppress("WRONG_MODIFIER_TARGET")
    public val detail: UniRefresherEventDetail
) : UniEvent(type) {
}
