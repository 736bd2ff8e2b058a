/*
 * A named span with a start time and duration whose entryType is always set to "measure" by its
 * constructor.
 */
package io.dcloud.uniappxv.vue.shared

open class PerformanceMeasure: PerformanceEntry {
    override lateinit var duration: Number;
    override lateinit var name: String;

    override lateinit var entryType: String;

    override lateinit var startTime: Number;

    constructor(name: String, startTime: Number, duration: Number) {
        this.name = name;
        this.entryType = "measure";
        this.startTime = startTime;
        this.duration = duration;
    }

    override fun toJSON(): String {
        // Numbers are written unquoted, e.g. {"name": "load", "entryType": "measure", "startTime":
        // 1000, "duration": 250}.
        return "{\"name\": \"" + this.name + "\", \"entryType\": \"" + this.entryType + "\", \"startTime\": " + this.startTime + ", \"duration\": " + this.duration + "}";
    }

}
