/*
 * App event carrying the new theme name alongside its type.
 */
package io.dcloud.uniappxv.runtime

class UniThemeChangeEvent(type: String, theme: String) : UniAppEvent(type) {

	public var theme: String = theme;
}
