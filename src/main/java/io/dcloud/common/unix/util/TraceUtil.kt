/*
 * Tracing hooks that do nothing; recordSection only runs its block and returns its result.
 */
package io.dcloud.common.unix.util

object TraceUtil {
    fun <T> recordSection(sectionName: String, block: () -> T): T = block()

    fun beginAsyncSection(sectionName: String, cookie: Int) {
        // no-op
    }

    fun endAsyncSection(sectionName: String, cookie: Int) {
        // no-op
    }
}
