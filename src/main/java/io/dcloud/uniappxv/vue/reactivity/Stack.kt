/*
 * Linked stack node holding a nullable value and a link to the node beneath.
 */
package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uts.UTSObject

class Stack<T> (
    var value: T?,
    var prev: Stack<T>? = null
) : UTSObject() {

}
