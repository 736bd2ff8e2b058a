/*
 * Generic counterpart of CreateElementForEnv: parent and anchor are fixed to UniNativeBaseView,
 * while the block vectors follow the type parameter.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView

open class CreateForEnv<UniNodeType> {
    open var isMounted: Boolean = false;

    open var parent: UniNativeBaseView? = null;

    open var parentAnchor: UniNativeBaseView? = null;

    open var currentKey: Any? = null;

    open lateinit var newBlocks: BlockVector<UniNodeType>;

    open var oldBlocks: BlockVector<UniNodeType> = BlockVector<UniNodeType>();
}
