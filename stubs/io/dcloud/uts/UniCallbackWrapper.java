// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree:
// an event listener as registered, with the event type it listens to. Java, as Kotlin callers use both
// `isValid()`/`isValid` and `eventType`/`getEventType()`, and call it as `wrapper(event)`.
package io.dcloud.uts;

import kotlin.Function;
import kotlin.jvm.functions.Function1;

public class UniCallbackWrapper {
    private final Function<?> callback;
    private final String eventType;

    public UniCallbackWrapper(Function<?> callback, String eventType) {
        this.callback = callback;
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    public boolean isValid() {
        return callback != null;
    }

    @SuppressWarnings("unchecked")
    public <T> Object invoke(T event) {
        return ((Function1<T, Object>) callback).invoke(event);
    }
}
