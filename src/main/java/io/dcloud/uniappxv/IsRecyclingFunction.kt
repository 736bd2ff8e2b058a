/*
 * Exposes a UniPageImpl2's isRecycling flag as a no-argument Boolean function.
 */
package io.dcloud.uniappxv

import kotlin.jvm.internal.FunctionReferenceImpl

class IsRecyclingFunction(private val receiver: Any?) : Function0<Boolean> {
    override fun invoke(): Boolean = (receiver as UniPageImpl2).isRecycling
}
