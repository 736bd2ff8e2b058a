/*
 * Wraps a native VideoImpl view that is bound into a UniNativeViewElement, forwards property
 * changes and playback commands to it, and relays its callbacks as global events. Each property
 * caches its value and skips the VideoImpl call when the new value equals the cached one. Player
 * events, danmu and fullscreen requests are emitted under names suffixed with params.eventSeed in
 * base 10, which keeps each instance's events apart. The constructor creates and binds the view,
 * registers this object on a UniVideoElement grandparent if there is one, installs the callbacks
 * and then sets src. destroy releases the view and the root reference.
 */
package uts.sdk.modules.DCloudUniVideo

import io.dcloud.uniapp.extapi.`$emit`
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class Video(element: UniNativeViewElement, private val params: BuilderVideoParams) {
	var videoImpl: VideoImpl? = null
	private var _autoplay: Boolean = false
	private var _loop: Boolean = false
	private var _muted: Boolean = false
	private var _src: String = ""
	private var _poster:String? = null
	private var _header:UTSJSONObject? = null;
	private var _httpCache:Boolean = false;
	private var _objectFit: String = "contain"
	private var _duration:Number = 0;
	private var _playbackRate:Number = 1.0;
	private var _codec:String = "hardware";
	private var rootElement: UniVideoElement? = null;
	var src: String
		get() {
			return _src;
		}
		set(src) {
			// An equal value returns early, so assigning the same src again does not reload the
			// player.
			if (this._src == src) {
				return;
			}
			this._src = src;
			if (!src.startsWith("https://") && !src.startsWith("http://") && !src.startsWith(
					"rtmp://"
				) && !src.startsWith("rtsp://")) {
				this.videoImpl!!.setSrc(UTSAndroid.convert2AbsFullPath(src))
			} else {
				this.videoImpl!!.setSrc(src)
			}
		}
	init {
		videoImpl = VideoImpl(element.getAndroidActivity()!!);

		//添加view到容器
		element.bindAndroidView(videoImpl!!)
		// The UniVideoElement is expected two levels up. If the grandparent is of another type,
		// the safe cast yields null and rootElement stays null.
		val rootView = element.parentElement?.parentElement as? UniVideoElement
		this.rootElement = rootView;
		this.rootElement?.setNativeVideo(this);
		// The callbacks are installed before src is assigned at the end of init, so callbacks
		// raised while the source loads already have a handler.
		this.videoImpl?.setEventCallback(object : EventCallback {
			override fun onPlay() {
				// Events that carry no value send an array holding a single null.
				`$emit`(
					"__UNIVIDEO_ON_PLAY_" + params.eventSeed.`toString`(10),
					arrayOf<Any?>(null)
				)
			}

			override fun onPause() {
				`$emit`(
					"__UNIVIDEO_ON_PAUSE_" + params.eventSeed.`toString`(10),
					arrayOf<Any?>(null)
				)
			}

			override fun onEnded() {
				`$emit`(
					"__UNIVIDEO_ON_ENDED_" + params.eventSeed.`toString`(10),
					arrayOf<Any?>(null)
				)
			}

			override fun onStop() {
				`$emit`(
					"__UNIVIDEO_ON_STOP_" + params.eventSeed.`toString`(10),
					arrayOf<Any?>(null)
				)
			}

			override fun onError(errMsg: String) {
				`$emit`(
					"__UNIVIDEO_ON_ERROR_" + params.eventSeed.`toString`(10),
					errMsg
				)
			}

			override fun onPrepared(duration: Number) {
				`$emit`(
					"__UNIVIDEO_ON_PREPARED_" + params.eventSeed.`toString`(10),
					duration
				)
			}

			override fun onTimeUpdate(currentTime: Number) {
				`$emit`(
					"__UNIVIDEO_ON_TIME_UPDATE_" + params.eventSeed.`toString`(10),
					currentTime
				)
			}

			override fun onWaiting() {
				`$emit`(
					"__UNIVIDEO_ON_WAITING_" + params.eventSeed.`toString`(10),
					arrayOf<Any?>(null)
				)
			}

			override fun onProgress(buffered: Number) {
				`$emit`(
					"__UNIVIDEO_ON_PROGRESS_" + params.eventSeed.`toString`(10),
					buffered
				)
			}

			override fun onPlayerReady() {
				// Each non-null option in params overrides the cached value. Because the setters
				// skip equal values, an option that matches the cached default (for example muted
				// false) makes no VideoImpl call.
				this@Video.muted = this@Video.params.muted ?: this@Video._muted;
				this@Video.objectFit = this@Video.params.objectFit ?: this@Video._objectFit;
				this@Video.autoplay = this@Video.params.autoplay ?: this@Video._autoplay;
				this@Video.loop = this@Video.params.loop ?: this@Video._loop;
			}
		})
		// The assignment goes through the setter, so the path resolution applies to the initial
		// source.
		this.src = params.options.src
	}
	fun displayTheFirstFrame() {

	}
	var poster: String?
		get() {
			return _poster;
		}
		set(poster) {
			if (this._poster == poster) {
				return;
			}
			this._poster = poster
		}
	var objectFit: String
		get() {
			return _objectFit;
		}
		set(objectFit) {
			if (this._objectFit == objectFit) {
				return;
			}
			this._objectFit = objectFit;
			this.videoImpl!!.setObjectFit(objectFit)
		}
	var autoplay: Boolean
		get() {
			return _autoplay;
		}
		set(autoplay) {
			if (this._autoplay == autoplay) {
				return;
			}
			this._autoplay = autoplay;
			this.videoImpl!!.setAutoplay(autoplay)
		}
	var loop: Boolean
		get() {
			return _loop;
		}
		set(loop) {
			if (this._loop == loop) {
				return;
			}
			this._loop = loop;
			this.videoImpl!!.setLoop(loop)
		}
	var muted: Boolean
		get() {
			return _muted;
		}
		set(muted) {
			if (this._muted == muted) {
				return;
			}
			this._muted = muted;
			this.videoImpl!!.setMuted(muted)
		}
	var playbackRate: Number
		get() {
			return _playbackRate;
		}
		set(playbackRate) {
			// numberEquals is used here because == on boxed Number values is false for an Int 1
			// and a Double 1.0.
			if (numberEquals(this._playbackRate, playbackRate)) {
				return;
			}
			this._playbackRate = playbackRate;
			videoImpl!!.setPlaybackRate(playbackRate.toFloat())
		}
	var httpCache: Boolean
		get() {
			return _httpCache;
		}
		set(httpCache) {
			if (this._httpCache == httpCache) {
				return;
			}
			this._httpCache = httpCache;
			this.videoImpl!!.setHttpCache(httpCache)
		}
	var header: UTSJSONObject?
		get() {
			return _header;
		}
		set(header) {
			// A null header is only stored, and no VideoImpl call is made for it.
			if (this._header == header) {
				return;
			}
			this._header = header;
			if (header != null) {
				// The JSON object is flattened into a String-to-String map, one entry per key, as
				// setHeader requires.
				var newHeader:Map<String,String> = Map();
				for (key in header) {
					newHeader.set(key, header.getString(key, ""));
				}
				this.videoImpl!!.setHeader(newHeader)
			}
		}
	var duration: Number
		get() {
			return _duration;
		}
		set(duration) {
			if (numberEquals(this._duration, duration)) {
				return;
			}
			this._duration = duration;
			this.videoImpl!!.setDuration(duration.toFloat())
		}
	 var codec: String
		get() {
			return _codec;
		}
		set(codec) {
			if (this._codec == codec) {
				return;
			}
			this._codec = codec;
			this.videoImpl!!.setCodec(codec)
		}
	/**
	 * play, pause, seek, stop and updateLayout use ?. and do nothing after destroy. The property
	 * setters and changeVolume use !! and throw NullPointerException if called after destroy.
	 */
	fun play(){
		this.videoImpl?.play();
	}
	fun pause(){
		this.videoImpl?.pause()
	}
	fun seek(position:Number) {
		this.videoImpl?.seek(position.toFloat());
	}
	fun stop() {
		this.videoImpl?.stop()
	}
	fun sendDanmu(danmu:Danmu) {
		// This does not touch the player. It only emits text, color and time to the listener for
		// this seed.
		`$emit`("__UNIVIDEO_SEND_DANMU_" + this.params.eventSeed.`toString`(10),
			UTSJSONObject(_uO("text" to danmu.text, "color" to danmu.color, "time" to danmu.time)))
	}
	/**
	 * This sets the rate without updating _playbackRate. For example, with 1.0 cached, a call here
	 * with 2.0 followed by playbackRate = 1.0 is skipped, and the player stays at 2.0.
	 */
	fun playbackRateInternal(rate: Number) {
		this.videoImpl!!.setPlaybackRate(rate.toFloat())
	}
	fun requestFullscreen(direction:RequestFullScreenOptions?) {
		var orientation:String = "portrait";
		// Direction 0 maps to portrait, 90 to landscape-secondary and -90 to landscape-primary.
		// Null options or any other value fall back to the video's shape: 1920x1080 gives
		// landscape, while 1080x1920 or a square video gives portrait.
		if (numberEquals(direction?.direction, 0)) {
			orientation = "portrait";
		} else if (numberEquals(direction?.direction, 90)) {
			orientation = "landscape-secondary";
		} else if (numberEquals(direction?.direction, -90)) {
			orientation = "landscape-primary";
		} else {
			if (this.videoImpl!!.getVideoWidth() > this.videoImpl!!.getVideoHeight()) {
				orientation = "landscape";
			} else {
				orientation = "portrait";
			}
		}
		`$emit`(
			"__UNIVIDEO_REQUEST_FULLSCREEN_" + this.params.eventSeed.`toString`(10),
			_uO("navigationUI" to "hide", "orientation" to orientation)
		)
	}
	fun exitFullscreen() {
		`$emit`("__UNIVIDEO_EXIT_FULLSCREEN_" + this.params.eventSeed.`toString`(10),arrayOf<Any?>(null))
	}
	fun updateLayout(width: Number,height:Number) {
		// Fractional sizes are truncated by toInt, so 320.7 becomes 320.
		videoImpl?.updateLayout(width.toInt(),height.toInt())
	}
	fun changeVolume(volume:Number) {
		this.videoImpl!!.setVolume(volume.toFloat())
	}
	fun destroy() {
		// The view is destroyed before its reference is dropped, and only then is the instance
		// released through UTSAndroid.destroyInstance.
		videoImpl?.destroy();
		videoImpl = null;
		rootElement = null;
		UTSAndroid.destroyInstance(this)
	}
}
