package io.dcloud.uniappxv;

/** A scroll container that wraps another (the refresh layout around a scroll view) and places children in it. */
public interface NativeScrollableView extends ScrollableView2, ContainerParent {
}
