/*
 * Wraps one UniTextElementImpl in a final field so that it can be passed around as a single value.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniTextElementImpl;

/**
 * 持有 UniTextElementImpl 的简单类型。
 */
public final class TextElementHolder {
    public final UniTextElementImpl textElement;

    public TextElementHolder(UniTextElementImpl element) {
        textElement = element;
    }
}
