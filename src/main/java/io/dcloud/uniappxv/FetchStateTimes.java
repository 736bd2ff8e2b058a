/*
 * A Fresco FetchState with three mutable long timestamps for start, last read and last notify. All
 * three begin at 0, and only callers set them.
 */
package io.dcloud.uniappxv;

import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.ProducerContext;

public final class FetchStateTimes extends FetchState {
    public long startTime;
    public long lastReadTime;
    public long lastNotifyTime;

    public FetchStateTimes(Consumer consumer, ProducerContext context) {
        super(consumer, context);
    }
}
