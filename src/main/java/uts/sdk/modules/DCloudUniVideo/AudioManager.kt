/*
 * Shows the music stream's volume as a ratio: currentVolume divides the stream's index by its
 * maximum, and the setter multiplies back. onVolumeChange keeps one VolumeChangeReceiver
 * registered on the app context at a time, and offVolumeChange unregisters it.
 */
package uts.sdk.modules.DCloudUniVideo

import android.content.Context
import android.content.IntentFilter
import io.dcloud.uts.UTSAndroid
import android.media.AudioManager as SystemAudioManager

/** The media volume as the video's controls see it: from minVolume to maxVolume (0 to 1). */
open class AudioManager {
	private val audioManager = UTSAndroid.getAppContext().getSystemService(Context.AUDIO_SERVICE) as SystemAudioManager
	private var receiver: VolumeChangeReceiver? = null
	var maxVolume: Number = 1
	var minVolume: Number = 0

	var currentVolume: Number
		get() = audioManager.getStreamVolume(SystemAudioManager.STREAM_MUSIC).toDouble() / audioManager.getStreamMaxVolume(SystemAudioManager.STREAM_MUSIC)
		set(value) {
			// With a maximum index of 15, setting 0.5 clamps to 0.5 and rounds 7.5 to step 8. Flag
			// 0 shows no system volume panel.
			val ratio = value.toDouble().coerceIn(minVolume.toDouble(), maxVolume.toDouble())
			audioManager.setStreamVolume(SystemAudioManager.STREAM_MUSIC, Math.round(ratio * audioManager.getStreamMaxVolume(SystemAudioManager.STREAM_MUSIC)).toInt(), 0)
		}

	/** [callback] hears the media volume (0 to 1) each time the system changes it. */
	fun onVolumeChange(callback: (value: Number) -> Unit) {
		// Any earlier receiver is unregistered first, so only the latest callback hears changes.
		offVolumeChange()
		receiver = VolumeChangeReceiver(audioManager, callback).also {
			UTSAndroid.getAppContext().registerReceiver(it, IntentFilter("android.media.VOLUME_CHANGED_ACTION"), Context.RECEIVER_EXPORTED)
		}
	}

	fun offVolumeChange() {
		receiver?.let { UTSAndroid.getAppContext().unregisterReceiver(it) }
		receiver = null
	}
}
