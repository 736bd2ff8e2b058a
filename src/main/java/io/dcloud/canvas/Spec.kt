package io.dcloud.canvas

/** The canvas's rendering specification: the kind of context its GCanvas wrapper draws for. */
object Spec {
    enum class ContextType(private val value: Int) {
        CONTEXT_2D(0),
        WEBGL(1);

        fun value(): Int = value
    }
}
