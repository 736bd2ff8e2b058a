package io.dcloud.uniappxv;

/** Takes the scroll, scroll-end and upper/lower-edge events of a scroll container (the scroll-view node). */
public interface ScrollListener {
}
