/*
 * Exposes screen orientation, fullscreen, system-bar insets, WebView overscroll and progress-bar
 * hiding, and app backgrounding or restart to the uni-app layer. Most functions fetch the current
 * uni Activity and hand it to ScreenOrientAndroidHelper or an Android API, turning a missing
 * Activity or any thrown error into false or 0. Orientation calls share orientationKeeperSeq: each
 * new lock increments it, and delayed re-applies from startOrientationKeeper run only while the
 * counter still holds the value they captured. exitDocLandscapeToPortrait opens a helper session
 * and polls it on a timer, and finishExitDocLandscape or cancelExitDocLandscape end that session.
 * The trailing functions return fixed values on Android.
 */
package uts.sdk.modules.aimcbdScreenOrient

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar

import io.dcloud.uniapp.extapi.getElementById
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.Math
import io.dcloud.uts.setTimeout
import io.dcloud.uts.setInterval
import io.dcloud.uts.clearInterval
import io.dcloud.uts.plus
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

/**
 * Generation counter for orientation locks; pending timers compare it with the value captured when
 * they were scheduled, so any increment cancels them.
 */
var orientationKeeperSeq: Number = 0

/** 按 mode 锁定当前 Activity 的方向，失败返回 false。 */
fun applyOrient (mode: String): Boolean {
	// Does not touch orientationKeeperSeq, so the keeper's own delayed re-applies do not cancel
	// one another.
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	try {
		// The cast sits inside try, so a non-Activity value gives false instead of an exception.
		val app = activity as Activity
		return ScreenOrientAndroidHelper.lockOrientation(app, mode)
	} catch (err: Throwable) {
		return false
	}
}

/**
 * 锁定屏幕方向。
 * 同时递增 orientationKeeperSeq，使尚未触发的补发定时失效。
 */
val lockScreenOrientation = fun (mode: String): Boolean {
	// Incrementing before applying stops an older keeper's timers from later overriding this mode.
	orientationKeeperSeq = orientationKeeperSeq + 1
	return applyOrient(mode)
}

/** 切换沉浸全屏，由 ScreenOrientAndroidHelper.setFullscreen 完成。 */
val setAppFullscreen = fun (fullscreen: Boolean): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	try {
		val app = activity as Activity
		return ScreenOrientAndroidHelper.setFullscreen(app, fullscreen)
	} catch (err: Throwable) {
		return false
	}
}

/** 沉浸状态栏处理，交给 ScreenOrientAndroidHelper。 */
val ensureImmersiveStatusBar = fun (): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	try {
		val act = activity as Activity
		return ScreenOrientAndroidHelper.ensureImmersiveStatusBar(act)
	} catch (err: Throwable) {
		return false
	}
}

/**
 * 读取底部虚拟导航栏的 inset（像素）。
 * 无 Activity、读取失败或值不大于 0 时返回 0。
 */
val readNavigationBarsInsetBottom = fun (): Number {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return 0
	}
	try {
		val act = activity as Activity
		val v = ScreenOrientAndroidHelper.readNavigationBarsInsetBottomPx(act)
		// Zero or negative helper values collapse to 0; for example, -1 gives 0.
		if (v > 0) {
			return v
		}
		return 0
	} catch (err: Throwable) {
		return 0
	}
}

/**
 * 读取输入法 (软键盘) 的 inset（像素）。
 * 无 Activity、读取失败或值不大于 0 时返回 0。
 */
val readImeInsetBottom = fun (): Number {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return 0
	}
	try {
		val act = activity as Activity
		val v = ScreenOrientAndroidHelper.readImeInsetBottomPx(act)
		if (v > 0) {
			return v
		}
		return 0
	} catch (err: Throwable) {
		return 0
	}
}

/** 折叠平台原生 tabbar，交给 ScreenOrientAndroidHelper。 */
val forceCollapseNativeTabBar = fun (): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	try {
		val act = activity as Activity
		return ScreenOrientAndroidHelper.forceCollapseNativeTabBar(act)
	} catch (err: Throwable) {
		return false
	}
}

/** 安装底部 chrome 守卫，交给 ScreenOrientAndroidHelper。 */
val installBottomChromeGuard = fun (): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	try {
		val act = activity as Activity
		return ScreenOrientAndroidHelper.installBottomChromeGuard(act)
	} catch (err: Throwable) {
		return false
	}
}

/**
 * 按元素 id 找到 WebView，在主线程把 overScrollMode 设为 OVER_SCROLL_NEVER。
 * id 为空、找不到元素或 WebView 时返回 false。
 */
val disableWebViewOverScroll = fun (webViewId: String): Boolean {
	try {
		// A whitespace-only id such as "  " trims to empty and returns false.
		val id = webViewId.trim()
		if (id == "") {
			return false
		}
		val root = getElementById(id)
		if (root == null) {
			return false
		}
		// The safe cast yields null for a view that is not a WebView, which gives false.
		val webView = root.getAndroidView<View>() as? WebView
		if (webView == null) {
			return false
		}
		// True is returned once the work is queued. Errors inside the callback are swallowed, so
		// true does not prove the mode was set.
		UTSAndroid.getDispatcher("main").async(fun (param: Any?) {
			try {
				webView.setOverScrollMode(View.OVER_SCROLL_NEVER)
			} catch (err: Throwable) {}
		}, null)
		return true
	} catch (err: Throwable) {
		return false
	}
}

/**
 * Resets and hides the bar; if one setter throws, the remaining setters are skipped silently.
 */
fun killProgressBar (bar: ProgressBar) {
	try {
		bar.setVisibility(View.GONE)
		bar.setAlpha(0.0f)
		bar.setProgress(0)
		bar.setMax(100)
		bar.setIndeterminate(false)
	} catch (err: Throwable) {}
}

/** 递归（最多 14 层）隐藏高度或测量高度不超过 48px 的 ProgressBar。 */
fun hideProgressInTree (view: View?, depth: Int) {
	if (view == null || depth > 14) {
		return
	}
	if (view is ProgressBar) {
		val h = view.getHeight()
		val mh = view.getMeasuredHeight()
		// A 40px bar is hidden, a bar measured at 200px and laid out at 200px is kept, and a bar
		// laid out at 300px but measured at 0 is still hidden.
		if (h <= 48 || mh <= 48 || h == 0) {
			killProgressBar(view)
		}
		// A ProgressBar's children are never descended into.
		return
	}
	if (view is ViewGroup) {
		val group = view
		val n = group.getChildCount()
		var i: Number = 0
		// Depth starts at 0 at the starting view, so levels 0 through 14 are visited.
		while (i < n) {
			hideProgressInTree(group.getChildAt(i.toInt()), depth + 1)
			i = i.toInt() + 1
		}
	}
}

/**
 * 从 WebView 的父容器起向上最多 8 层，再加上 decorView，隐藏其中的细进度条。
 * 处理过任一容器时返回 true。
 */
fun hideWebViewProgressOnMain (elementId: String): Boolean {
	var touched = false
	try {
		val id = elementId.trim()
		if (id != "") {
			val root = getElementById(id)
			if (root != null) {
				val wv = root.getAndroidView<View>() as? WebView
				if (wv != null) {
					// Climbs through at most 8 ancestors (up 0 to 7); each subtree contains the
					// previous one, so inner bars are processed more than once.
					var anc = wv.getParent() as? ViewGroup
					var up = 0
					while (anc != null && up < 8) {
						try {
							hideProgressInTree(anc, 0)
							touched = true
						} catch (err: Throwable) {
							// Stops climbing on error, but the decorView pass below still runs.
							break
						}
						try {
							anc = anc.getParent() as? ViewGroup
							up = up + 1
						} catch (err: Throwable) {
							break
						}
					}
				}
			}
		}
	} catch (err: Throwable) {}
	try {
		// Runs even when the id is empty or no WebView is found, so touched can be true without
		// any WebView.
		val dv = UTSAndroid.getUniActivity()?.getWindow()?.getDecorView()
		if (dv != null) {
			hideProgressInTree(dv, 0)
			touched = true
		}
	} catch (err: Throwable) {}
	return touched
}

/**
 * 隐藏 WebView 相关的进度条。
 * 派发到主线程执行；派发失败时直接在当前线程执行并返回其结果。
 */
val hideWebViewProgress = fun (webViewId: String): Boolean {
	try {
		// The main-thread result is discarded; true only means the work was dispatched.
		UTSAndroid.getDispatcher("main").async(fun (param: Any?) {
			hideWebViewProgressOnMain(webViewId)
		}, null)
		return true
	} catch (err: Throwable) {
		return hideWebViewProgressOnMain(webViewId)
	}
}

/**
 * 把整个任务退到后台：`Activity.moveTaskToBack(true)`，
 * 不调用 `Activity.finish()`，也不终止进程。
 */
val moveAppToBackground = fun (): Boolean {
	try {
		val act = UTSAndroid.getUniActivity()
		if (act == null) {
			return false
		}
		(act as Activity).moveTaskToBack(true)
		return true
	} catch (err: Throwable) {
		return false
	}
}

/**
 * 重启整个 App：
 * 通过 `PackageManager.getLaunchIntentForPackage` 拿到本 App 的 launch Intent，
 * 加 FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK 启动，
 * 随后 `Activity.finish()` 并立即 `Process.killProcess(myPid)` 结束本进程。
 * 拿不到 launch Intent 时返回 false。
 */
val restartApp = fun (): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	try {
		val act = activity as Activity
		val pm = act.getPackageManager()
		val pkg = act.getPackageName()
		val launchIntentRaw = pm.getLaunchIntentForPackage(pkg)
		if (launchIntentRaw == null) {
			return false
		}
		val launchIntent = launchIntentRaw as Intent
		// CLEAR_TASK takes effect only together with NEW_TASK; it removes the existing task before
		// the fresh launch.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
		act.startActivity(launchIntent)
		act.finish()
		android.os.Process.killProcess(android.os.Process.myPid())
		return true
	} catch (err: Throwable) {
		return false
	}
}

/**
 * 锁定方向，并在 48ms、160ms 后各补发一次。
 * 期间若有新的锁定（orientationKeeperSeq 变化），之前的补发不再执行。
 */
val startOrientationKeeper = fun (mode: String): Boolean {
	orientationKeeperSeq = orientationKeeperSeq + 1
	// Captured so the timers can detect a newer lock.
	val mySeq = orientationKeeperSeq
	val firstOk = applyOrient(mode)
	val dueMs = _uA<Number>(48, 160)
	var di: Number = 0
	// Both delays count from now rather than from each other, so the re-applies fire at about 48ms
	// and 160ms.
	while (di < dueMs.length) {
		val delayMs = dueMs.get(di)
		try {
			setTimeout(fun () {
				// Example: a keeper captures seq 3, and a lock at 100ms raises it to 4; the 48ms
				// re-apply has already run, and the 160ms one sees 3 ≠ 4 and skips.
				if (numberEquals(mySeq, orientationKeeperSeq)) {
					applyOrient(mode)
				}
			}, delayMs as Number)
		} catch (err: Throwable) {}
		di++
	}
	// Reflects only the immediate apply, not the delayed ones.
	return firstOk
}

/**
 * 从横屏退回竖屏，完成后调用 onDone。
 * nativeSnapWindowMs、canaryTimeoutMs 不大于 0 时分别取 900、700。
 * helper 未开始会话（返回值不大于 0）时改为直接锁竖屏，200ms 后调用 onDone 并返回 false；
 * 否则每 24ms 轮询 helper 是否就绪，就绪或超时后调用 onDone。
 */
val exitDocLandscapeToPortrait = fun (nativeSnapWindowMs: Number, canaryTimeoutMs: Number, onDone: () -> Unit): Boolean {
	val act = UTSAndroid.getUniActivity()
	if (act == null) {
		try { onDone() } catch (err: Throwable) {}
		return false
	}
	var nsw = 900
	var ct = 700
	try {
		// Examples: 0 becomes 900, 1200 stays 1200, and 50.7 truncates to 50. A failed cast keeps
		// the defaults.
		nsw = (if (nativeSnapWindowMs as Number <= 0) { 900 } else { nativeSnapWindowMs as Number }).toInt()
		ct = (if (canaryTimeoutMs as Number <= 0) { 700 } else { canaryTimeoutMs as Number }).toInt()
	} catch (err: Throwable) {}

	var handle = 0
	try {
		// A positive handle identifies the helper session, and an exception is treated as 0, which
		// takes the fallback path.
		handle = ScreenOrientAndroidHelper.beginExitDocLandscape(act, nsw, ct)
	} catch (err: Throwable) {
		handle = 0
	}
	if (handle <= 0) {
		try {
			// Together these apply portrait now, twice more immediately, and again at 48ms and
			// 160ms; the keeper's increment supersedes any older timers.
			lockScreenOrientation("portrait-primary")
			startOrientationKeeper("portrait-primary")
		} catch (err: Throwable) {}
		try {
			// If scheduling throws, onDone runs synchronously, and an error from it is not caught
			// here.
			setTimeout(fun () { onDone() }, 200)
		} catch (err: Throwable) {
			onDone()
		}
		return false
	}

	// 轮询 helper 就绪状态；最多约 nativeSnapWindowMs 加 12 个轮询周期。
	val pollIntervalMs = 24
	// With the default 900: floor(900/24) = 37, plus 12 gives 49 ticks, about 1176ms.
	val maxTicks = Math.floor(nsw / pollIntervalMs) + 12
	var ticks: Number = 0
	var timer: Number = 0
	timer = setInterval(fun () {
		ticks = ticks + 1
		// Defaults to true, so a helper exception ends polling on that tick.
		var ready = true
		try {
			ready = ScreenOrientAndroidHelper.isExitDocLandscapeReady(handle)
		} catch (err: Throwable) {}
		if (ready || ticks >= maxTicks) {
			// Clears the interval before onDone, so onDone fires at most once per session.
			if (timer > 0) {
				clearInterval(timer)
				timer = 0
			}
			try { onDone() } catch (err: Throwable) {}
		}
	}, pollIntervalMs) as Number
	// True means polling started, not that the exit has finished.
	return true
}

/** 结束退出横屏会话，异常时返回 false。 */
val finishExitDocLandscape = fun (): Boolean {
	try {
		// Needs no Activity; the session state is held by the helper.
		return ScreenOrientAndroidHelper.finishExitDocLandscape()
	} catch (err: Throwable) {
		return false
	}
}

/** 取消退出横屏会话，异常时返回 false。 */
val cancelExitDocLandscape = fun (): Boolean {
	try {
		return ScreenOrientAndroidHelper.cancelExitDocLandscape()
	} catch (err: Throwable) {
		return false
	}
}

/** 设备当前是否被横向握持；无 Activity 或异常时返回 false。 */
val isDeviceHeldLandscape = fun (): Boolean {
	val act = UTSAndroid.getUniActivity()
	if (act == null) {
		return false
	}
	try {
		return ScreenOrientAndroidHelper.isDeviceHeldLandscape(act as Activity)
	} catch (err: Throwable) {
		return false
	}
}

/** 开始把相机预览钉在竖屏，交给 ScreenOrientAndroidHelper。 */
val startPinCameraPreviewPortrait = fun (): Boolean {
	val act = UTSAndroid.getUniActivity()
	if (act == null) {
		return false
	}
	try {
		return ScreenOrientAndroidHelper.startPinCameraPreviewPortrait(act as Activity)
	} catch (err: Throwable) {
		return false
	}
}

/** 停止把相机预览钉在竖屏，异常时返回 false。 */
val stopPinCameraPreviewPortrait = fun (): Boolean {
	try {
		return ScreenOrientAndroidHelper.stopPinCameraPreviewPortrait()
	} catch (err: Throwable) {
		return false
	}
}

/** Android 端 no-op，恒返回 true。 */
val lockScanEnterOrientation = fun (): Boolean {
	return true
}

/** Android 端 no-op，恒返回 true。 */
val startCameraPreviewFollowWindow = fun (): Boolean {
	return true
}

/** Android 端 no-op，恒返回 true。 */
val stopCameraPreviewFollowWindow = fun (): Boolean {
	return true
}

/** Android 端 no-op，恒返回 true。 */
val pinCurrentOrientation = fun (): Boolean {
	return true
}

/** Android 端恒返回 false。 */
val isSystemOrientationLocked = fun (): Boolean {
	// The Activity lookup result is discarded, so the return value is always false.
	UTSAndroid.getUniActivity()
	return false
}

/** Android 端恒返回 portrait-primary。 */
val readCurrentFixedOrientMode = fun (): String {
	UTSAndroid.getUniActivity()
	return "portrait-primary"
}

/** Android 端不实现，恒返回 false。 */
val showRotateCover = fun (mode: String): Boolean {
	return false
}

/** Android 端不实现，恒返回 false。 */
val hideRotateCover = fun (): Boolean {
	return false
}
