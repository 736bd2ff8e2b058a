package io.dcloud.uniappxv.runtime

@Keep public class UniScrollToLowerEventDetail(direction: String) : UniScrollToUpperEventDetail(direction) {
}
