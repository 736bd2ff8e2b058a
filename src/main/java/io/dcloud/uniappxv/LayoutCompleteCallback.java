/*
 * Reports the outcome of a layout pass back to UniPageImpl2. Completion triggers a render update
 * with all four flags true. Cancellation clears layoutScheduled and resets the render flags, so
 * the page no longer counts a layout as pending.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.LayoutCallback;

public final class LayoutCompleteCallback implements LayoutCallback {
    public final UniPageImpl2 host;

    public LayoutCompleteCallback(UniPageImpl2 host) {
        this.host = host;
    }

    @Override // io.dcloud.uniappxv.runtime.LayoutCallback
    public final void onComplete() {
        host.updateRender(true, true, true, true);
    }

    @Override // io.dcloud.uniappxv.runtime.LayoutCallback
    public final void onCancel() {
        host.layoutScheduled.set(false);
        host.resetRenderFlags();
    }
}
