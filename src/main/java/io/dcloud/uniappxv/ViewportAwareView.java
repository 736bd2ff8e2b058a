package io.dcloud.uniappxv;

/** A view inside a scroll container that is told when the visible part of the container moves. */
public interface ViewportAwareView {
}
