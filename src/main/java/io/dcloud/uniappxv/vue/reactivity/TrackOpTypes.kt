/*
 * String tags for kinds of dependency tracking, held as reassignable companion vars.
 */
package io.dcloud.uniappxv.vue.reactivity

/**
 * 记录依赖的操作类型
 */
class TrackOpTypes {
    companion object {
        var GET : String = "get"
        var HAS : String = "has"
        var ITERATE : String = "iterate"
    }
}
