/*
 * Marks a scroll listener as a plugin's, declaring nothing beyond ScrollListener.
 */
package io.dcloud.uniappxv;

public interface PluginMarker extends ScrollListener {
}
