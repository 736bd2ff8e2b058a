package uts.sdk.modules.DCloudUniVideo

import io.dcloud.uts.UTSObject

/** The video's source: a local path (the app's or the file system's) or an http(s)/rtmp/rtsp URL, and its preview. */
open class BuilderVideoOptions(
	open var src: String,
	open var previewUri: String? = null
) : UTSObject()

/** What the video component's JavaScript hands a new Video: its source, attributes and the seed its events are named by. */
open class BuilderVideoParams(
	open var options: BuilderVideoOptions,
	open var event: VideoEvent? = null,
	open var objectFit: String? = null,
	open var muted: Boolean? = null,
	open var autoplay: Boolean? = null,
	open var loop: Boolean? = null,
	open var controls: Boolean? = null,
	open var eventSeed: Number
) : UTSObject()

/** The component's event listeners, held for the JS side (the Video re-emits its events by name instead). */
interface VideoEvent

open class Danmu(
	open var text: String? = null,
	open var color: String? = null,
	open var time: Number? = null
) : UTSObject()

/** Full-screen direction: 0 portrait, 90 and -90 landscape; none: the video's own shape decides. */
open class RequestFullScreenOptions(
	open var direction: Number? = null
) : UTSObject()

/** What the player reports to its Video (times and durations in seconds, buffered in percent). */
interface EventCallback {
	fun onPlay()
	fun onPause()
	fun onEnded()
	fun onStop()
	fun onError(errMsg: String)
	fun onPrepared(duration: Number)
	fun onTimeUpdate(currentTime: Number)
	fun onWaiting()
	fun onProgress(buffered: Number)
	fun onPlayerReady()
}

interface VideoContext {
	fun play()
	fun pause()
	fun seek(position: Number)
	fun stop()
	fun sendDanmu(danmu: Danmu)
	fun playbackRate(rate: Number)
	fun requestFullScreen(direction: RequestFullScreenOptions?)
	fun exitFullScreen()
}
