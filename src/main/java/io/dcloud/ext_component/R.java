package io.dcloud.ext_component;

public final class R {

    private R() {
    }
}
