package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HostViewBinding {
    public final UniNativeBaseView view;
    public final ArrayList items;
    public final UniElementImpl callback;
    public final AtomicBoolean destroyed;

    public HostViewBinding(UniNativeBaseView view, ArrayList items, UniElementImpl callback) {
        this.view = view;
        this.items = items;
        this.callback = callback;
        this.destroyed = new AtomicBoolean(false);
    }
}
