package io.dcloud.uniappxv.runtime

@Keep class UniScrollToLowerEvent(type: String, @Keep @Suppress("WRONG_MODIFIER_TARGET") public var detail: UniScrollToLowerEventDetail) : UniEvent(type) {
}
