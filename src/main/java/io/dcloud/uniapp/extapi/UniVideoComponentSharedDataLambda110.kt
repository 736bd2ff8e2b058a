/*
 * Packs the arguments of a native-view render branch into a function object that takes no
 * arguments. Invoking it passes all seven stored values unchanged to
 * UniVideoComponentSharedData.renderNativeViewBranch and returns that call's result.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniVideoComponentSharedDataLambda110(
    val block: Function0<Any?>?,
    val page: UniPage,
    val data: UniVideoComponentSharedData,
    val reactivity: VueReactivity,
    val first: Function0<Boolean>?,
    val second: Function0<Boolean>?,
    val third: Function0<Boolean>?,
) : () -> Any? {

    override fun invoke(): Any? {
        return UniVideoComponentSharedData.renderNativeViewBranch(
            block,
            page,
            data,
            reactivity,
            first,
            second,
            third,
        )
    }
}
