/*
 * Timing for onLayoutChange callbacks: one duration, set at construction and replaceable
 * afterwards.
 */
package io.dcloud.uniappxv.runtime

open class UniPagePerformanceTiming {
    private var _duration: Number;

    constructor(duration: Number) : super() {
        this._duration = duration;
    }

    open var duration: Number
        get() = this._duration;
        set(duration) {
            this._duration = duration;
        };
};
