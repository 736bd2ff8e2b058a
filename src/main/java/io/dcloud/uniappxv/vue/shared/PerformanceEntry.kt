/*
 * Common shape of a timed entry, implemented by PerformanceMeasure.
 */
package io.dcloud.uniappxv.vue.shared

interface PerformanceEntry {
    var duration: Number;
    var name: String;
    var entryType: String;
    var startTime: Number;
    fun toJSON(): String;
}
