/*
 * Render timing for onRenderChange callbacks that adds an update duration. It overrides duration
 * with its own backing field, starting from the same value passed to the base.
 */
package io.dcloud.uniappxv.runtime

class UniPagePerformanceRenderTiming : UniPagePerformanceTiming {
    open val updateDuration: Number;
    private var _duration: Number;

    constructor(updateDuration: Number, duration: Number) : super(duration) {
        this.updateDuration = updateDuration;
        this._duration = duration;
    }

    open override var duration: Number
        get() = this._duration
        set(value) {
            this._duration = value
        };
};
