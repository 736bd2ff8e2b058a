/*
 * VideoImpl is a FrameLayout holding one full-size TextureView and at most one MediaPlayer, and it
 * reports through an EventCallback. setSrc builds a fresh player and prepares it asynchronously.
 * Until onPrepared sets prepared, loop, volume and rate are only stored; onPrepared then applies
 * them, reports the duration and starts playback if autoplay or an earlier play asked for it. The
 * surface comes separately from the TextureView listener and goes to whichever player exists.
 * While playing, a main-looper Runnable reposts itself to report the position.
 */
package uts.sdk.modules.DCloudUniVideo

import android.app.Activity
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import io.dcloud.uniappxv.UniResource
import io.dcloud.uts.Map

/**
 * The video's native view: a MediaPlayer drawing on a TextureView. Times it reports are in seconds; while playing,
 * the current time is reported every [TIME_UPDATE_MS].
 */
class VideoImpl(private val activity: Activity) : FrameLayout(activity), TextureView.SurfaceTextureListener {
	companion object {
		const val TIME_UPDATE_MS = 250L
	}

	private val textureView = TextureView(activity)
	/**
	 * A main-looper handler, so time updates and onPlayerReady run on the UI thread.
	 */
	private val handler = Handler(Looper.getMainLooper())
	private var player: MediaPlayer? = null
	private var surface: Surface? = null
	private var callback: EventCallback? = null
	private var src: String? = null
	private var header: Map<String, String>? = null
	private var prepared = false
	/**
	 * Set by play before preparation ends, so the start happens in onPrepared.
	 */
	private var playWhenPrepared = false
	private var autoplay = false
	private var loop = false
	private var muted = false
	private var volume = 1f
	private var playbackRate = 1f
	private var objectFit = "contain"
	private var configuredDuration = 0f
	/** Kept for the component; the platform player streams without a cache of its own. */
	private var httpCache = false
	/** Kept for the component; the platform player picks its decoders itself. */
	private var codec = "hardware"
	/**
	 * Stops reposting once the player is not playing, so each start needs a fresh post from play.
	 */
	private val timeUpdate = object : Runnable {
		override fun run() {
			val p = player ?: return
			// Milliseconds to seconds: 1500 ms reports 1.5.
			callback?.onTimeUpdate(p.currentPosition / 1000.0)
			if (p.isPlaying) handler.postDelayed(this, TIME_UPDATE_MS)
		}
	}

	init {
		textureView.surfaceTextureListener = this
		addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
	}

	fun setEventCallback(callback: EventCallback) {
		this.callback = callback
	}

	/** A new source: a new player, prepared in the background; the Video is told the player is ready for its settings. */
	fun setSrc(src: String) {
		this.src = src
		// Releasing first also clears prepared, so calls made before the new player is ready wait
		// for it.
		releasePlayer()
		val mp = MediaPlayer()
		player = mp
		mp.setOnPreparedListener { onPrepared(it) }
		mp.setOnCompletionListener {
			handler.removeCallbacks(timeUpdate)
			callback?.onTimeUpdate(it.currentPosition / 1000.0)
			// With loop on, onEnded is not reported.
			if (!loop) callback?.onEnded()
		}
		mp.setOnErrorListener { _, what, extra ->
			handler.removeCallbacks(timeUpdate)
			callback?.onError("MediaPlayer error $what ($extra)")
			// Returning true marks the error handled, so MediaPlayer does not also call the
			// completion listener.
			true
		}
		mp.setOnBufferingUpdateListener { _, percent -> callback?.onProgress(percent) }
		mp.setOnInfoListener { _, what, _ ->
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) callback?.onWaiting()
			// false leaves other info handling to MediaPlayer; only buffering start is reported.
			false
		}
		// The picture size may change after preparing, so object fit is recomputed each time.
		mp.setOnVideoSizeChangedListener { _, _, _ -> applyObjectFit() }
		try {
			if (src.contains("://") && !src.startsWith("file://")) mp.setDataSource(activity, Uri.parse(src), header)
			else UniResource.openAssetFd(src)?.use { mp.setDataSource(it) } ?: mp.setDataSource(src.removePrefix("file://"))
			// A surface that arrived earlier is attached now; otherwise onSurfaceTextureAvailable
			// attaches it later.
			surface?.let { mp.setSurface(it) }
			mp.prepareAsync()
		} catch (e: Exception) {
			callback?.onError(e.message ?: e.toString())
			// On failure onPlayerReady is never posted and the player stays unprepared.
			return
		}
		// Posted rather than called directly, and dropped if another setSrc replaced mp in the
		// meantime.
		handler.post { if (player === mp) callback?.onPlayerReady() }
	}

	private fun onPrepared(mp: MediaPlayer) {
		prepared = true
		// The stored settings are pushed now, since the setters skip the player until it is
		// prepared.
		mp.isLooping = loop
		applyVolume()
		applyPlaybackRate()
		// duration is in ms: 90500 reports 90.5, while 0 or -1, as streams give, falls back to
		// setDuration's value.
		val duration = if (mp.duration > 0) mp.duration / 1000.0 else configuredDuration.toDouble()
		callback?.onPrepared(duration)
		applyObjectFit()
		// Goes through play so the time updates start as well.
		if (autoplay || playWhenPrepared) play()
	}

	fun play() {
		val mp = player ?: return
		if (!prepared) {
			playWhenPrepared = true
			return
		}
		playWhenPrepared = false
		mp.start()
		callback?.onPlay()
		// Removing before posting keeps one update loop however often play is called.
		handler.removeCallbacks(timeUpdate)
		handler.post(timeUpdate)
	}

	fun pause() {
		playWhenPrepared = false
		val mp = player ?: return
		// Nothing is reported when the player is not playing.
		if (prepared && mp.isPlaying) {
			mp.pause()
			handler.removeCallbacks(timeUpdate)
			callback?.onPause()
		}
	}

	/** Stops playing and goes back to the start. */
	fun stop() {
		playWhenPrepared = false
		val mp = player ?: return
		if (prepared) {
			// Paused and rewound instead of MediaPlayer.stop, which would need a new prepare
			// before the next start.
			if (mp.isPlaying) mp.pause()
			mp.seekTo(0)
		}
		handler.removeCallbacks(timeUpdate)
		callback?.onStop()
	}

	fun seek(position: Float) {
		val mp = player ?: return
		if (prepared) {
			// Seconds to ms: 12.5 seeks to 12500. Before preparation a seek is dropped, not
			// remembered.
			mp.seekTo((position * 1000).toInt())
			callback?.onTimeUpdate(position)
		}
	}

	fun setAutoplay(autoplay: Boolean) {
		this.autoplay = autoplay
		// == false rather than a negation, so a null player never starts.
		if (autoplay && prepared && player?.isPlaying == false) play()
	}

	fun setLoop(loop: Boolean) {
		this.loop = loop
		// Before preparation the flag is only stored; onPrepared applies it.
		if (prepared) player?.isLooping = loop
	}

	fun setMuted(muted: Boolean) {
		this.muted = muted
		applyVolume()
	}

	fun setVolume(volume: Float) {
		this.volume = volume.coerceIn(0f, 1f)
		applyVolume()
	}

	private fun applyVolume() {
		// Mute plays at volume 0 and leaves the stored volume intact for unmuting.
		val v = if (muted) 0f else volume
		if (prepared) player?.setVolume(v, v)
	}

	fun setPlaybackRate(rate: Float) {
		playbackRate = rate
		applyPlaybackRate()
	}

	private fun applyPlaybackRate() {
		val mp = player ?: return
		// When the stored and current speeds are both 1, no PlaybackParams are ever set.
		if (!prepared || (playbackRate == 1f && mp.playbackParams?.speed ?: 1f == 1f)) return
		// Read before the change, so the pause below only undoes a start caused by setting the
		// speed.
		val playing = mp.isPlaying
		mp.playbackParams = PlaybackParams().setSpeed(playbackRate)
		// setting a speed starts a paused player
		if (!playing && mp.isPlaying) mp.pause()
	}

	fun setHttpCache(httpCache: Boolean) {
		this.httpCache = httpCache
	}

	/** The request headers of an http(s) source (taken at the next setSrc). */
	fun setHeader(header: Map<String, String>) {
		this.header = header
	}

	/** The duration reported when the source does not tell its own. */
	fun setDuration(duration: Float) {
		configuredDuration = duration
	}

	fun setCodec(codec: String) {
		this.codec = codec
	}

	/**
	 * 0 until prepared, which makes applyObjectFit return early.
	 */
	fun getVideoWidth(): Int = if (prepared) player?.videoWidth ?: 0 else 0

	fun getVideoHeight(): Int = if (prepared) player?.videoHeight ?: 0 else 0

	/** contain, cover or fill: how the picture is scaled into the view. */
	fun setObjectFit(objectFit: String) {
		this.objectFit = objectFit
		applyObjectFit()
	}

	fun updateLayout(width: Int, height: Int) {
		// Existing layout params are kept and only resized.
		layoutParams = (layoutParams ?: LayoutParams(width, height)).also { it.width = width; it.height = height }
		applyObjectFit(width, height)
	}

	private fun applyObjectFit(viewWidth: Int = width, viewHeight: Int = height) {
		val vw = getVideoWidth().toFloat()
		val vh = getVideoHeight().toFloat()
		// Nothing is done until both the picture size and the view size are known.
		if (vw <= 0 || vh <= 0 || viewWidth <= 0 || viewHeight <= 0) return
		// the TextureView stretches the picture to the view: scale it back to the picture's shape
		val fit = when (objectFit) {
			"fill" -> null
			"cover" -> maxOf(viewWidth / vw, viewHeight / vh)
			else -> minOf(viewWidth / vw, viewHeight / vh)
		}
		val matrix = Matrix()
		// View 1000x500, video 1920x1080, contain: fit = min(0.521, 0.463) = 0.463, so x scales by
		// 1920·0.463/1000 ≈ 0.889 and y by 1.0, around the centre. fill keeps the identity matrix.
		if (fit != null) matrix.setScale(vw * fit / viewWidth, vh * fit / viewHeight, viewWidth / 2f, viewHeight / 2f)
		textureView.setTransform(matrix)
	}

	override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
		// The surface is kept so a player built later by setSrc can attach it.
		surface = Surface(texture).also { player?.setSurface(it) }
		applyObjectFit()
	}

	override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = applyObjectFit()

	override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
		player?.setSurface(null)
		surface?.release()
		surface = null
		// true lets TextureView release the SurfaceTexture now that nothing draws on it.
		return true
	}

	override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

	private fun releasePlayer() {
		// Updates are removed first, so the loop never reads a released player.
		handler.removeCallbacks(timeUpdate)
		player?.release()
		player = null
		prepared = false
	}

	fun destroy() {
		releasePlayer()
		// Cleared after the release, so this view reports nothing more.
		callback = null
		surface?.release()
		surface = null
	}
}
