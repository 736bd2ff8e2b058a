package io.dcloud.uniappxv;

/** A container that draws its children shifted by a render offset (its border and padding). */
public interface RenderOffsetContainer {
}
