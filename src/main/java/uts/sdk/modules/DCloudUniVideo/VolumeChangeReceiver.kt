/*
 * Converts system volume-change broadcasts for the music stream into a 0-to-1 ratio and passes it
 * to the callback given at construction. Broadcasts with other actions or streams are ignored.
 */
package uts.sdk.modules.DCloudUniVideo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

open class VolumeChangeReceiver(
    private var audioManager: AudioManager,
    private var volumeChange: (volume: Number) -> Unit
) : BroadcastReceiver() {

    override fun onReceive(_context: Context, intent: Intent) {
        if (intent.action != "android.media.VOLUME_CHANGED_ACTION") {
            return
        }
        // 获取音量流类型
        val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
        // A missing stream extra yields -1, which never matches. For example, a volume of 6 out of
        // a maximum of 15 gives 0.4.
        if (streamType == AudioManager.STREAM_MUSIC) {
            // 获取当前音量
            val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // 获取最大音量
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // 转换为 0 到 1 之间的比例
            volumeChange(volume.toFloat() / maxVolume.toFloat())
        }
    }

}
