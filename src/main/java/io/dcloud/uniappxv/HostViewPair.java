package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

public final class HostViewPair {
    public final UniElementImpl host;
    public final UniNativeBaseView view;

    public HostViewPair(UniElementImpl host, UniNativeBaseView view) {
        this.host = host;
        this.view = view;
    }
}
