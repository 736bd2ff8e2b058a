/*
 * Adjusts one SDK scan screen and drops the references the SDK keeps to it after it is destroyed,
 * all driven by hooks into the app's activity lifecycle. install registers lifecycle callbacks
 * once and chains a process-wide uncaught-exception handler. On create, start and resume the scan
 * activity is forced to portrait. On resume, preview-rotation pinning and the status-bar offset
 * are posted to the main handler with staggered delays. On destroy the camera is unbound and a
 * delayed reflective sweep nulls fields that hold Activity objects; every reflective and view step
 * catches Throwable, so a missing class, field or method just skips that step.
 */
package uts.sdk.modules.aimcbdFileIo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.WeakHashMap

/**
 * 低侵入修复：
 * 1) ScanActivity 销毁后清空 SDK 内部静态/单例持有的 Activity 引用
 * 2) 调用链涉及 com.xt.ocr. / ScanActivity 的 NPE 全局兜底拦截
 * 3) ScanActivity 销毁时反射从 CameraX 解绑相机
 * 4) 预览固定竖拍；显示状态栏、顶部铺黑条、Overlay 下移避开状态栏
 */
object XtOcrLeakFixAndroidHelper {

	/**
	 * Compared by exact equality with activity.javaClass.name everywhere, so a subclass of this
	 * activity is not handled.
	 */
	private const val SCAN_ACTIVITY = "com.xt.ocr.sdk.ui.ScanActivity"

	/**
	 * All delayed retries and the post-destroy sweep run on the main thread through this handler,
	 * so the view edits and the overlayFixedActivities checks happen on the UI thread.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

	/** 已处理偏移的 ScanActivity，避免重复处理 */
	private val overlayFixedActivities: MutableMap<Activity, Boolean> =
		Collections.synchronizedMap(WeakHashMap<Activity, Boolean>())

	/** 顶部黑条 tag */
	private const val TOP_BLACK_TAG = "aimcbd_xt_ocr_top_black"

	// XT OCR SDK 内部混淆后的类名/字段名
	private const val HOLDER_CLASS = "OooOO0O.OooOOO0"
	/**
	 * Read in a chain by clearDestroyedScanActivity: HOLDER_SINGLETON is a static field of
	 * HOLDER_CLASS, HOLDER_PROCESSOR is an instance field of that singleton, and
	 * PROCESSOR_ACTIVITY is a field of the processor. PROCESSOR_ACTIVITY is also tried on
	 * self-typed static instances in nullStaticOrInstanceActivityFields.
	 */
	private const val HOLDER_SINGLETON = "OooO0o0"
	private const val HOLDER_PROCESSOR = "OooO00o"
	private const val PROCESSOR_ACTIVITY = "OooO00o"

	/**
	 * Volatile, so the unlocked fast-path check in install sees a true that another thread wrote
	 * inside the synchronized block.
	 */
	@Volatile
	private var installed = false

	/**
	 * Reaches the Application through ActivityThread.currentApplication by reflection, so install
	 * needs no Context argument. Any failure gives null, and install then returns without setting
	 * installed, so a later call can try again.
	 */
	private fun appContext(): Context? {
		return try {
			val appCls = Class.forName("android.app.ActivityThread")
			val app = appCls.getMethod("currentApplication").invoke(null) as? Context
			app ?: null
		} catch (_: Throwable) {
			null
		}
	}

	/**
	 * Double-checked: the first test avoids locking, and the second, inside synchronized, keeps
	 * two racing threads from both registering callbacks. installed turns true only after the
	 * callbacks and the exception guard are both in place. If registration throws, the flag stays
	 * false.
	 */
	@JvmStatic
	fun install() {
		if (installed) return
		val ctx = appContext()
		val app = ctx?.applicationContext as? android.app.Application ?: return

		synchronized(this) {
			if (installed) return
			try {
				app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
					override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
						val n = activity.javaClass.name
						// These callbacks fire for every activity in the app, so each one filters
						// on the class name first.
						if (n != SCAN_ACTIVITY) return
						lockScanPortrait(activity)
					}

					override fun onActivityStarted(activity: Activity) {
						val n = activity.javaClass.name
						if (n != SCAN_ACTIVITY) return
						lockScanPortrait(activity)
					}

					override fun onActivityResumed(activity: Activity) {
						val n = activity.javaClass.name
						if (n != SCAN_ACTIVITY) return
						// 竖屏锁定 + 预览 targetRotation 固定 + 状态栏黑条避让
						lockScanPortrait(activity)
						// Both calls only post work; the view changes run later on the main
						// handler, after the activity's layout has had time to be built.
						schedulePinScanPreview(activity)
						scheduleShowStatusBarAndOffset(activity)
					}

					override fun onActivityPaused(activity: Activity) {}
					override fun onActivityStopped(activity: Activity) {}
					override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

					override fun onActivityDestroyed(activity: Activity) {
						// Removal runs before the name check; other activities simply have no
						// entry.
						overlayFixedActivities.remove(activity)
						val n = activity.javaClass.name
						// The camera is unbound synchronously here, while the field sweep is
						// posted 450 ms later. The lambda keeps the activity reachable until it
						// runs, then passes it as destroyed, so only fields pointing to this exact
						// instance are cleared.
						if (n == SCAN_ACTIVITY) {
							// 先从 CameraX 生命周期解绑相机
							unbindScanCamera(activity)
							// 延迟到 Activity 退栈后再清空 SDK 静态持有的 Activity 引用
							mainHandler.postDelayed({ clearDestroyedScanActivity(activity) }, 450)
						}
					}
				})

				// 全局兜底：拦截扫码相关 NPE
				installScanBitmapNpeGuard()
				installed = true
			} catch (_: Throwable) {
				// fail-safe
			}
		}
	}

	/** 全局 UncaughtExceptionHandler：仅拦截扫码相关 NPE，不影响其它异常 */
	private fun installScanBitmapNpeGuard() {
		// The existing handler is kept as prev and chained, not replaced. The type check stops a
		// second wrap only when this guard is still the top-level handler.
		val prev = Thread.getDefaultUncaughtExceptionHandler()
		if (prev is ScanBitmapNpeGuard) return
		Thread.setDefaultUncaughtExceptionHandler(ScanBitmapNpeGuard(prev))
	}

	/** 吞掉非主线程上调用链涉及 com.xt.ocr. / ScanActivity 的 NPE */
	private class ScanBitmapNpeGuard(private val prev: Thread.UncaughtExceptionHandler?) :
		Thread.UncaughtExceptionHandler {
		override fun uncaughtException(t: Thread, e: Throwable) {
			// Only background-thread matches are dropped, and returning ends just that thread's
			// exception handling; a matching NPE on the main thread still goes to prev.
			if (t !== Looper.getMainLooper().thread && isScanBitmapNpe(e)) {
				// 静默吞掉
				return
			}
			// 非扫码相关：交还原 handler
			if (prev != null) {
				prev.uncaughtException(t, e)
			} else {
				// 无原 handler 时直接结束进程
				android.os.Process.killProcess(android.os.Process.myPid())
			}
		}
	}

	/**
	 * Walks the cause chain and returns true at the first NullPointerException whose message plus
	 * stack-trace text contains either marker. Example: a RuntimeException whose cause is an NPE
	 * thrown from a com.xt.ocr. frame matches on the second iteration.
	 */
	private fun isScanBitmapNpe(e: Throwable?): Boolean {
		var cur: Throwable? = e
		while (cur != null) {
			if (cur is NullPointerException) {
				val msg = (cur.message ?: "") + "\n" + (
					try {
						cur.stackTraceToString()
					} catch (_: Throwable) {
						""
					}
					)
				if (msg.contains("com.xt.ocr.") || msg.contains("ScanActivity")) {
					return true
				}
			}
			cur = cur.cause
		}
		return false
	}

	/**
	 * ScanActivity 销毁时解绑 CameraX：反射取 ProcessCameraProvider，
	 * 查找单参数的 unbind 并以 Activity 调用。
	 */
	private fun unbindScanCamera(activity: Activity) {
		try {
			val appCtx = activity.applicationContext ?: return
			val providerCls = Class.forName("androidx.camera.lifecycle.ProcessCameraProvider")
			val getInstanceMethod = providerCls.getMethod("getInstance", Context::class.java)
			val future = getInstanceMethod.invoke(null, appCtx) ?: return
			// Goes on only if the provider future has already completed, so get() returns without
			// waiting. While the future is still pending, nothing is unbound here.
			val isDone = try {
				future.javaClass.getMethod("isDone").invoke(future) as? Boolean ?: false
			} catch (_: Throwable) {
				false
			}
			if (!isDone) return
			val provider = future.javaClass.getMethod("get").invoke(future) ?: return
			// Takes the first public one-parameter method named unbind and calls it with the
			// activity; if none is found, nothing happens.
			val unbindMethod = provider.javaClass.methods.firstOrNull { m ->
				m.name == "unbind" && m.parameterTypes.size == 1
			}
			unbindMethod?.invoke(provider, activity)
		} catch (_: Throwable) {
			// fail-safe
		}
	}

	/** 外部显式触发清理 */
	@JvmStatic
	fun clearAfterScan() {
		// Installing first means clearAfterScan alone is enough to set up the hooks. Passing null
		// switches the sweep to clearing only Activity values whose isDestroyed is already true,
		// because no specific instance is known.
		install()
		clearDestroyedScanActivity(null)
	}

	private fun lockScanPortrait(activity: Activity) {
		try {
			activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		} catch (_: Throwable) {
		}
	}

	/** 固定预览旋转 0（竖拍），并延迟多次重试 */
	private fun schedulePinScanPreview(activity: Activity) {
		// The same Runnable is posted four times, at 0, 120, 360 and 800 ms, so rotation is pinned
		// again if the preview view or its controller shows up later in layout.
		val pinTask = Runnable { pinScanPreviewNow(activity) }
		mainHandler.post(pinTask)
		mainHandler.postDelayed(pinTask, 120)
		mainHandler.postDelayed(pinTask, 360)
		mainHandler.postDelayed(pinTask, 800)
	}

	private fun pinScanPreviewNow(activity: Activity) {
		try {
			// Checked on every retry, because the activity can finish between posts.
			if (activity.isFinishing || activity.isDestroyed) return
			lockScanPortrait(activity)
			val root = activity.window?.decorView ?: return
			walkPinScanPreview(root, depth = 0)
		} catch (_: Throwable) {
		}
	}

	private fun walkPinScanPreview(v: View, depth: Int) {
		// Depth 0 is the decor view, so levels 0 through 18 are visited and anything nested deeper
		// is not.
		if (depth > 18) return
		pinScanPreviewView(v)
		if (v is ViewGroup) {
			var i = 0
			val n = v.childCount
			while (i < n) {
				val c = v.getChildAt(i)
				if (c != null) walkPinScanPreview(c, depth + 1)
				i++
			}
		}
	}

	private fun pinScanPreviewView(v: View) {
		val name = v.javaClass.name
		// Matches on a substring of the runtime class name, so any class whose name contains these
		// words has its own view rotation reset to 0.
		if (name.contains("PreviewView") || name.contains("TextureView")) {
			try {
				v.rotation = 0f
			} catch (_: Throwable) {
			}
		}
		if (name.contains("PreviewView")) {
			try {
				// If there is no public no-arg getController, this returns after the view rotation
				// has already been reset.
				val m = v.javaClass.methods.firstOrNull { mm ->
					mm.name == "getController" && mm.parameterTypes.isEmpty()
				} ?: return
				val controller = m.invoke(v) ?: return
				// Both the preview and the image-analysis target rotation get ROTATION_0, so each
				// matches the portrait lock.
				invokePreviewRotation(controller, "setPreviewTargetRotation")
				invokePreviewRotation(controller, "setImageAnalysisTargetRotation")
			} catch (_: Throwable) {
			}
		}
	}

	private fun invokePreviewRotation(controller: Any, methodName: String) {
		try {
			// Accepts an int parameter in primitive or boxed form; a method with this name but any
			// other signature is ignored.
			val m = controller.javaClass.methods.firstOrNull { mm ->
				mm.name == methodName && mm.parameterTypes.size == 1 &&
					(mm.parameterTypes[0] == Int::class.javaPrimitiveType || mm.parameterTypes[0] == Int::class.java)
			} ?: return
			m.invoke(controller, Surface.ROTATION_0)
		} catch (_: Throwable) {
		}
	}

	/** 避让状态栏：显示状态栏 + 顶部纯黑条 + Overlay 下移 */
	private fun scheduleShowStatusBarAndOffset(activity: Activity) {
		// Both posts, at 500 and 1000 ms, recheck the flag. The first run that passes every check
		// sets it, and the second then exits. If the first run bails out because the activity is
		// finishing or destroyed, the flag stays unset.
		if (overlayFixedActivities[activity] == true) return
		val task = Runnable {
			if (overlayFixedActivities[activity] == true) return@Runnable
			if (activity.isFinishing) return@Runnable
			val destroyed = try {
				activity.isDestroyed
			} catch (_: Throwable) {
				return@Runnable
			}
			if (destroyed) return@Runnable
			showSystemStatusBar(activity)
			ensureTopBlackBar(activity)
			offsetOverlayForStatusBar(activity)
			// Set after the three steps even when one of them returned early because it found no
			// views, so no later resume retries them for this activity.
			overlayFixedActivities[activity] = true
		}
		mainHandler.postDelayed(task, 500)
		mainHandler.postDelayed(task, 1000)
	}

	/**
	 * 取消沉浸并显示状态栏：清除 FLAG_FULLSCREEN，状态栏背景设为黑色
	 */
	private fun showSystemStatusBar(activity: Activity) {
		val w = activity.window ?: return
		try {
			w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			w.statusBarColor = Color.BLACK
			// From API 30 the insets controller shows the status bar. Below that, only the
			// fullscreen and the two immersive bits are cleared from systemUiVisibility; every
			// other bit keeps its value.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				try {
					w.insetsController?.show(WindowInsets.Type.statusBars())
				} catch (_: Throwable) {
				}
			} else {
				@Suppress("DEPRECATION")
				val decor = w.decorView
				var f = decor.systemUiVisibility
				f = f and (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE or
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY).inv()
				decor.systemUiVisibility = f
			}
		} catch (_: Throwable) {
		}
	}

	/**
	 * 在 content 首个子 ViewGroup 顶部加满宽黑条（盖住状态栏区域）；已存在则更新高度并置顶。
	 */
	private fun ensureTopBlackBar(activity: Activity) {
		val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
		// Works on the first child of android.R.id.content, the activity's own root layout; if
		// that is not a ViewGroup, no bar is added.
		val decorChild = content.getChildAt(0) as? ViewGroup ?: return
		val statusH = resolveStatusBarHeight(activity)
		if (statusH <= 0) return
		var bar: View? = null
		var i = 0
		val n = decorChild.childCount
		while (i < n) {
			val child = decorChild.getChildAt(i)
			// The tag marks the bar, so repeated calls reuse it instead of stacking new bars.
			if (child != null && TOP_BLACK_TAG == child.tag) {
				bar = child
				break
			}
			i++
		}
		if (bar == null) {
			val v = View(activity)
			v.tag = TOP_BLACK_TAG
			v.setBackgroundColor(Color.BLACK)
			// On a FrameLayout root, Gravity.TOP pins the bar to the top edge; other ViewGroups
			// get plain params and place it by their own rules. addView appends it last, so it
			// draws over the earlier children.
			val lp = if (decorChild is android.widget.FrameLayout) {
				android.widget.FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					statusH,
					Gravity.TOP
				)
			} else {
				ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusH)
			}
			decorChild.addView(v, lp)
		} else {
			val lp = bar.layoutParams
			if (lp != null && lp.height != statusH) {
				lp.height = statusH
				bar.layoutParams = lp
			}
			bar.setBackgroundColor(Color.BLACK)
			// Moves the existing bar to the end of the child list, so it again draws over the
			// overlays that offsetOverlayForStatusBar shifts down.
			bar.bringToFront()
		}
	}

	/**
	 * Overlay 下移状态栏高度，由顶部黑条盖住状态栏区域。
	 */
	private fun offsetOverlayForStatusBar(activity: Activity) {
		val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
		val decorChild = content.getChildAt(0) as? ViewGroup ?: return
		// Only direct children of the root layout are checked. The offset is assigned, not added,
		// so repeated runs do not accumulate. Example: with the 24dp fallback at density 3.0 it
		// stays 72 px after two runs, not 144.
		val slide = resolveSafeTopInset(activity).toFloat()
		if (slide <= 0f) return
		var i = 0
		val n = decorChild.childCount
		while (i < n) {
			val child = decorChild.getChildAt(i)
			if (child != null && isScanOverlayView(child)) {
				if (child.translationY != slide) {
					child.translationY = slide
				}
			}
			i++
		}
	}

	/** 识别扫码 Overlay 视图，排除 PreviewView/TextureView 相机画面 */
	private fun isScanOverlayView(v: View): Boolean {
		// Camera views are excluded first, then mask and pick views are matched by class name, and
		// last a view whose resource entry name is img_view. Ids with no resource entry make
		// getResourceEntryName throw, which is caught and yields false.
		val name = v.javaClass.name
		if (name.contains("PreviewView")) return false
		if (name.contains("TextureView")) return false
		if (name.contains("MaskView")) return true
		if (name.contains("LicensePickView")) return true
		if (name.contains("TextPickView")) return true
		try {
			val id = v.id
			if (id != View.NO_ID && id != 0) {
				val entry = v.resources.getResourceEntryName(id)
				if (entry == "img_view") return true
			}
		} catch (_: Throwable) {
		}
		return false
	}

	/** 状态栏高度：优先系统 status_bar_height 资源，其次 WindowInsets，最后按 24dp 估算 */
	private fun resolveStatusBarHeight(activity: Activity): Int {
		// Tried in order: the framework status_bar_height dimen, then the top status-bar inset on
		// API 30+, then 24dp. Each source is used only when it gives a positive value.
		try {
			val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
			if (resId > 0) {
				val px = activity.resources.getDimensionPixelSize(resId)
				if (px > 0) return px
			}
		} catch (_: Throwable) {
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			try {
				val insets = activity.window?.decorView?.rootWindowInsets
				if (insets != null) {
					val top = insets.getInsets(WindowInsets.Type.statusBars()).top
					if (top > 0) return top
				}
			} catch (_: Throwable) {
			}
		}
		// toInt truncates the result. Example: density 2.75 gives 66 px.
		return (24f * activity.resources.displayMetrics.density).toInt()
	}

	/** Overlay 下移量 = 状态栏高度 */
	private fun resolveSafeTopInset(activity: Activity): Int = resolveStatusBarHeight(activity)

	/** 销毁 ScanActivity 后清空 SDK 内部对 Activity 的静态/单例引用 */
	private fun clearDestroyedScanActivity(destroyed: Activity?) {
		// The sweep has four stages, each with its own catch, so a missing class in one stage does
		// not stop the ones after it.
		try {
			run {
				val holderCls = Class.forName(HOLDER_CLASS)
				val singletonField = accessibleField(holderCls, HOLDER_SINGLETON)
				// A missing class, field or null value ends only this first stage, through
				// return@run.
				val singleton = singletonField?.get(null) ?: return@run
				val procField = accessibleField(holderCls, HOLDER_PROCESSOR)
				val processor = procField?.get(singleton) ?: return@run
				nullAllActivityFields(processor, destroyed)
				// processor 的 activity 字段指向被销毁的 Activity、已销毁或已为空时，清掉整个 processor
				val actField = accessibleField(processor.javaClass, PROCESSOR_ACTIVITY)
				val actVal = try {
					actField?.get(processor)
				} catch (_: Throwable) {
					null
				}
				// && binds tighter than ||. The processor is dropped when its field holds exactly
				// the given instance, holds any destroyed Activity, or reads null while an
				// instance was given. Example: if nullAllActivityFields just nulled that field for
				// the given instance, actVal is null and the processor is removed; with destroyed
				// null, it is kept.
				if (destroyed != null && actVal === destroyed || actVal is Activity && actVal.isDestroyed || actVal == null && destroyed != null) {
					procField?.set(singleton, null)
				}
			}
		} catch (_: Throwable) {
		}

		// 扫 ScanActivity 类的静态 Activity 字段兜底
		try {
			val scanCls = Class.forName(SCAN_ACTIVITY)
			nullStaticOrInstanceActivityFields(scanCls, destroyed)
		} catch (_: Throwable) {
		}

		// 清空 ScanActivity 实例自身持有的 Activity 字段
		if (destroyed != null) {
			val ocrName = destroyed.javaClass.name
			if (ocrName == SCAN_ACTIVITY) {
				// Clears instance fields of the destroyed scan activity that point back at that
				// same instance.
				nullAllActivityFields(destroyed, destroyed)
			}
		}

		// 扫 SDK 内已知混淆工具类的静态 Activity 字段
		val utilNames = arrayOf(
			"OooOOO0.OooO0O0",
			"OooOOO0.OooO00o",
			"OooOOO0.OooOO0O",
			"OooOOO0.OooO",
			"OooOOO0.OooOOO"
		)
		for (name in utilNames) {
			try {
				val cls = Class.forName(name)
				nullStaticOrInstanceActivityFields(cls, destroyed)
			} catch (_: Throwable) {
			}
		}
	}

	/**
	 * getDeclaredField sees only fields declared on that exact class, not inherited ones.
	 */
	private fun accessibleField(clz: Class<*>, name: String): Field? {
		return try {
			val f = clz.getDeclaredField(name)
			f.isAccessible = true
			f
		} catch (_: Throwable) {
			null
		}
	}

	/**
	 * Same rule as the other two helpers: with an instance given, a field is cleared only when it
	 * holds exactly that object; with null, only when it holds an Activity that reports
	 * isDestroyed. Only non-static fields declared on the runtime class are checked, not those of
	 * its superclasses.
	 */
	private fun nullAllActivityFields(instance: Any, destroyed: Activity?) {
		val fields = try {
			instance.javaClass.declaredFields
		} catch (_: Throwable) {
			return
		}
		for (f in fields) {
			try {
				if (Modifier.isStatic(f.modifiers)) continue
				if (!Activity::class.java.isAssignableFrom(f.type) && f.type.name != SCAN_ACTIVITY) continue
				f.isAccessible = true
				val v = f.get(instance)
				if (v is Activity && (destroyed == null || v === destroyed)) {
					if (destroyed != null || v.isDestroyed) {
						f.set(instance, null)
					}
				}
			} catch (_: Throwable) {
			}
		}
	}

	private fun nullActivityField(instance: Any, fieldName: String, destroyed: Activity?) {
		try {
			val f = accessibleField(instance.javaClass, fieldName) ?: return
			val v = f.get(instance)
			if (v is Activity && (destroyed == null || v === destroyed)) {
				if (destroyed != null || v.isDestroyed) {
					f.set(instance, null)
				}
			}
		} catch (_: Throwable) {
		}
	}

	/**
	 * Only static fields are acted on. Activity-typed ones are cleared directly under the shared
	 * rule. A static field typed as the class itself is treated as a held instance: its
	 * PROCESSOR_ACTIVITY field and all its instance Activity fields are checked. If that field is
	 * null, it is skipped through continue.
	 */
	private fun nullStaticOrInstanceActivityFields(clz: Class<*>, destroyed: Activity?) {
		val fields = try {
			clz.declaredFields
		} catch (_: Throwable) {
			return
		}
		for (f in fields) {
			try {
				val isStatic = Modifier.isStatic(f.modifiers)
				val isActField = Activity::class.java.isAssignableFrom(f.type) || f.type.name == SCAN_ACTIVITY
				if (isStatic && isActField) {
					f.isAccessible = true
					val v = f.get(null)
					if (v is Activity && (destroyed == null || v === destroyed)) {
						if (destroyed != null || v.isDestroyed) {
							f.set(null, null)
						}
					}
				} else if (isStatic && f.type == clz) {
					// 类持有自身实例（单例场景）
					f.isAccessible = true
					val v = f.get(null) ?: continue
					nullActivityField(v, PROCESSOR_ACTIVITY, destroyed)
					nullAllActivityFields(v, destroyed)
				}
			} catch (_: Throwable) {
			}
		}
	}
}
