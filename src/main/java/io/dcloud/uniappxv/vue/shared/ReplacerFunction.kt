package io.dcloud.uniappxv.vue.shared

// Callable wrapper around the top-level replacer function
internal object ReplacerFunction : (Any, Any?) -> Any? {
    /**
     * Both arguments are passed through unchanged and in order; replacer's result is returned as
     * is.
     */
    override fun invoke(o: Any, o1: Any?): Any? {
        return replacer(o, o1)
    }
}
