/*
 * Holds a list of children, defaulting to a fresh empty UTSArray for each instance.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uts.UTSArray

open class BlockVector<UniNodeType> {
    open lateinit var children: UTSArray<Any?>;

    constructor(children: UTSArray<Any?> = UTSArray()) {
        this.children = children;
    }
}
