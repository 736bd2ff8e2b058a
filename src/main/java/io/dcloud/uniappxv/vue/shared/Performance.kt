/*
 * Records named timestamps with mark and turns a pair of them into a PerformanceMeasure, stored
 * under its own name in measures. getEntriesByName and getEntriesByType then filter only those
 * stored measures. Both marks must exist before measure is called; otherwise it logs a warning and
 * returns null without storing anything. Both maps are keyed by name, so reusing a mark or measure
 * name replaces the earlier value.
 */
package io.dcloud.uniappxv.vue.shared

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.minus

open class Performance {
    val marks: Map<String, Any> = Map<String, Any>();
    val measures: Map<String, PerformanceMeasure> = Map<String, PerformanceMeasure>();
    /**
     * 重置marks和measures
     */
    open fun clear(): Unit {
        marks.clear();
        measures.clear();
    }

    /**
     * 清除指定标点，未传入时清空所有标点
     */
    open fun clearMarks(markName: String? = null): Unit {
        if (markName == null) {
            marks.clear();
            return;
        }
        marks.delete(markName);
    }

    /**
     * 清除指定measure，未传入时清空所有measures
     */
    open fun clearMeasures(measureName: String? = null): Unit {
        if (measureName == null) {
            measures.clear();
            return;
        }
        measures.delete(measureName);
    }

    open fun getEntriesByName(name: String): UTSArray<PerformanceEntry> {
        val array = UTSArray<PerformanceEntry>();
        // Only stored measures are matched here; marks are never returned.
        measures.forEach({ measure, _ ->
            if (name == measure.name) {
                array.push(measure);
            }
        });
        return array;
    }

    open fun getEntriesByType(type: String): UTSArray<PerformanceEntry> {
        val array = UTSArray<PerformanceEntry>();
        measures.forEach({ measure, _ ->
            if (type == measure.entryType) {
                array.push(measure);
            }
        });
        return array;
    }

    open fun mark(markName: String): Unit {
        marks.set(markName, Date.now());
    }

    open fun measure(measureName: String, startMark: String, endMark: String): PerformanceMeasure? {
        if (!marks.has(startMark)) {
            console.warn("Start mark '" + startMark + "' not found.");
            return null;
        }
        if (!marks.has(endMark)) {
            console.warn("End mark '" + endMark + "' not found.");
            return null;
        }
        // mark() stores only Date.now() values, so these casts hold for marks it wrote.
        val startTime = marks.get(startMark) as Number;
        val endTime = marks.get(endMark) as Number;
        // For example, a start of 1000 and an end of 1250 give 250, while an end mark taken before
        // the start mark gives a negative duration.
        val duration = (endTime - startTime);
        val measure = PerformanceMeasure(measureName, startTime, duration);
        measures.set(measureName, measure);
        return measure;
    }

    open fun now(): Number {
        return Date.now();
    }

}
