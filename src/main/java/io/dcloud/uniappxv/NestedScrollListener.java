package io.dcloud.uniappxv;

/** The node that decides how a scroll container shares nested scrolling with an associated inner container. */
public interface NestedScrollListener {
}
