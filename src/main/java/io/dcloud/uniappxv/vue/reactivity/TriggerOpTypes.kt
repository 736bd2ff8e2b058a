/*
 * String tags for kinds of update triggers, held as companion vars that can be reassigned.
 */
package io.dcloud.uniappxv.vue.reactivity

/**
 * 触发更新的操作类型
 */
class TriggerOpTypes {
    companion object {
        var SET : String = "set"
        var ADD : String = "add"
        var DELETE : String = "delete"
        var CLEAR : String = "clear"
    }
}
