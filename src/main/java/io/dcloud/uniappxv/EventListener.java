/*
 * Callback interface with a single method that receives an EmptyMarker value.
 */
package io.dcloud.uniappxv;

/**
 * 事件监听器接口
 */
public interface EventListener {
    void onEvent(EmptyMarker value);
}
