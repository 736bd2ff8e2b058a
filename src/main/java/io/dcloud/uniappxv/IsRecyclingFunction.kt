package io.dcloud.uniappxv

import kotlin.jvm.internal.FunctionReferenceImpl

class IsRecyclingFunction(recv: Any?) : FunctionReferenceImpl(
    0,
    recv,
    UniPageImpl2::class.java,
    "isRecycling",
    "isRecycling()Z",
    0
), Function0<Boolean> {
    override fun invoke(): Boolean = (receiver as UniPageImpl2).isRecycling()
}
