/*
 * A ReactiveNode that also fulfils CleanEffect, starting with no cleanup callbacks and a count of
 * zero.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.vue.reactivity.CleanEffect
import io.dcloud.uts.UTSArray

open class CleanupReactiveNode(): ReactiveNode(), CleanEffect {
    override var cleanups: UTSArray<() -> Unit> = UTSArray();

    override var cleanupsLength: Number = 0;
}
