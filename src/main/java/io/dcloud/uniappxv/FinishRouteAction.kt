/*
 * Completes a pending dialog route at most once per shared flag: it sets the flag, marks the
 * page's dialog route as not running, runs onFinished, and then drains the page's queued dialog
 * routes even if onFinished throws.
 */
package io.dcloud.uniappxv

import kotlin.jvm.internal.Ref

internal class FinishRouteAction(
    private val finishedFlag: Ref.BooleanRef,
    private val page: UniPageImpl2,
    private val pendingRoute: PendingDialogRoute
) : () -> Unit {

    override fun invoke() {
        val finishedFlag = finishedFlag
        val page = page
        val pendingRoute = pendingRoute
        if (finishedFlag.element) {
            return
        }
        finishedFlag.element = true
        page.dialogRouteRunning = false
        try {
            pendingRoute.onFinished.invoke()
        } finally {
            page.drainDialogRoutes()
        }
    }
}
