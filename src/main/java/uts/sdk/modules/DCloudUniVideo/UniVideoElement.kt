/*
 * Every video-context call goes to the Video given to setNativeVideo. While none is set, or after
 * null is set, each call does nothing.
 */
package uts.sdk.modules.DCloudUniVideo

import io.dcloud.uniappxv.runtime.UniViewElementImpl

/** The `video` element: answers the video context's calls with the Video made inside it. */
open class UniVideoElement : UniViewElementImpl() {
	public override var tagName: String = "VIDEO"
	public override var nodeName: String = "VIDEO"
	private var nativeVideo: Video? = null

	fun setNativeVideo(nativeVideo: Video?) {
		this.nativeVideo = nativeVideo
	}

	fun play() {
		nativeVideo?.play()
	}

	fun pause() {
		nativeVideo?.pause()
	}

	fun seek(position: Number) {
		nativeVideo?.seek(position)
	}

	fun stop() {
		nativeVideo?.stop()
	}

	fun sendDanmu(danmu: Danmu) {
		nativeVideo?.sendDanmu(danmu)
	}

	/**
	 * Rate is set as the Video's playbackRate property, not through a method call.
	 */
	fun playbackRate(rate: Number) {
		nativeVideo?.playbackRate = rate
	}

	fun requestFullScreen(direction: RequestFullScreenOptions?) {
		nativeVideo?.requestFullscreen(direction)
	}

	fun exitFullScreen() {
		nativeVideo?.exitFullscreen()
	}
}
