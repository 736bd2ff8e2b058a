/*
 * Subscriber supplies the logical window height and receives keyboard height changes.
 */
package uts.sdk.modules.DCloudUniForm

/**
 * 原生键盘订阅方实现的接口。
 */
interface UniAndroidKeyboardClient {
	fun getKeyboardLogicalWindowHeight(): Number

	fun onKeyboardHeightChangedFromManager(height: Number, duration: Number)
}
