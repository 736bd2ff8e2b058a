/*
 * Clears, through reflection, camera-related caches that can keep a destroyed Activity and its
 * PreviewViews reachable after a camera page ends. install registers one Activity lifecycle
 * callback, and noteCameraSession raises a generation counter at each camera session. The destroy
 * callback and clearAfterCameraPage both queue main-thread clean-up passes that run only if that
 * counter is unchanged. Each pass (clearAll) detaches leaking PreviewViews, drops CameraManager
 * config entries and removes camera holders from every static map of ProxyModule, cutting the
 * instance, element and cameraImpl links; the delayed pass also drops orphaned CameraContexts and
 * unbinds CameraX once no camera page or preview is left. Fields and methods are found by name,
 * and every Throwable is swallowed, so a missing member only skips its step.
 */
package uts.sdk.modules.aimcbdFileIo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import io.dcloud.uts.numberEquals
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.jvm.JvmStatic

/**
 * 兜底：相机会话结束后，清理 PreviewView 以及 ProxyModule / CameraManager 缓存中对已销毁 Activity 的引用。
 */
object UniCameraLeakFixAndroidHelper {
	/**
	 * Looked up with Class.forName; if the class is not present, the step that uses it ends in its
	 * catch and changes nothing.
	 */
	private const val PROXY_MODULE = "io.dcloud.uniappxv.json_bridge.uts.ProxyModule"
	private const val CAMERA_MANAGER = "uts.sdk.modules.DCloudUniCamera.CameraManager"
	/** OCR SDK 的扫描页 */
	private const val XT_OCR_SCAN = "com.xt.ocr.sdk.ui.ScanActivity"
	/**
	 * Package prefix used by isCameraProxyEntry, which accepts a class under it only if its name
	 * contains CameraInstance, CameraContext or CameraImpl.
	 */
	private const val CAMERA_PKG = "uts.sdk.modules.DCloudUniCamera"
	/**
	 * Set only after the callback is registered, and checked both outside and inside the lock, so
	 * concurrent install calls register one callback.
	 */
	@Volatile
	private var installed: Boolean = false
	/** 每次 noteCameraSession 递增，延迟任务只处理本轮会话 */
	@Volatile
	private var cameraSessionGen: Int = 0
	/**
	 * Every queued pass runs on the main thread, where view and lifecycle state is read.
	 */
	private val mainHandler: Handler = Handler(Looper.getMainLooper())

	/**
	 * Matches the scan page by exact name or any class under its package prefix; null never
	 * matches.
	 */
	private fun isXtOcrScanActivity(activity: Activity?): Boolean {
		if (activity == null) return false
		val n = activity.javaClass.name
		return n == XT_OCR_SCAN || n.startsWith("com.xt.ocr.")
	}

	@JvmStatic
	fun install() {
		// If appContext is null or not an Application, nothing happens and installed stays false,
		// so a later call tries again.
		if (installed) return
		(appContext()?.applicationContext as? Application)?.let { application ->
			synchronized(UniCameraLeakFixAndroidHelper) {
				if (installed) return
				try {
					application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
						override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
						override fun onActivityStarted(activity: Activity) {}
						override fun onActivityResumed(activity: Activity) {}
						override fun onActivityPaused(activity: Activity) {}
						override fun onActivityStopped(activity: Activity) {}
						override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
						override fun onActivityDestroyed(activity: Activity) {
							// OCR 扫描页销毁时不做清理
							if (isXtOcrScanActivity(activity)) return
							// Captured before posting: if noteCameraSession runs before a queued
							// task, the counter differs and that task skips, so objects of the new
							// session are not cleared.
							val gen = cameraSessionGen
							// First pass runs at once and also targets the activity being
							// destroyed.
							clearAll(activity, dropOrphanContexts = false)
							// Second targeted pass runs after the current main-thread message,
							// once the rest of the destroy dispatch has finished.
							mainHandler.post(Runnable {
								if (gen == cameraSessionGen) {
									clearAll(activity, dropOrphanContexts = false)
								}
							})
							// After 800 ms, a sweep with no target that also drops orphan
							// contexts, but only when no camera page is alive and no preview is on
							// screen.
							mainHandler.postDelayed({
								if (gen == cameraSessionGen
									&& !hasAliveCameraPage() && !hasForegroundCameraPreview()) {
									clearAll(null, dropOrphanContexts = true)
									unbindCameraX()
								}
							}, 800L)
						}
					})
					installed = true
				} catch (_: Throwable) {
				}
			}
		}
	}

	@JvmStatic
	fun noteCameraSession() {
		// Any pass queued with the old value now skips; for example, a task that captured 3 does
		// nothing once this makes it 4. install is called here so the destroy callback exists
		// before the camera page ends.
		cameraSessionGen = cameraSessionGen + 1
		install()
	}

	@JvmStatic
	fun clearAfterCameraPage() {
		// Same pattern as the destroy callback but with no target Activity; the full sweep waits
		// 900 ms.
		val gen = cameraSessionGen
		install()
		mainHandler.post(Runnable {
			if (gen == cameraSessionGen) {
				clearAll(null, dropOrphanContexts = false)
			}
		})
		mainHandler.postDelayed({
			if (gen == cameraSessionGen) {
				if (!hasAliveCameraPage() && !hasForegroundCameraPreview()) {
					clearAll(null, dropOrphanContexts = true)
					unbindCameraX()
				}
			}
		}, 900L)
	}

	/**
	 * Preview views are cleared first, while the holders are still reachable through the maps;
	 * clearProxyModuleCameras then removes entries and nulls the links those walks use.
	 */
	private fun clearAll(destroyed: Activity?, dropOrphanContexts: Boolean = false) {
		clearPreviewViewSurfaceProviders(destroyed)
		clearCameraManagerConfigMap(destroyed)
		clearProxyModuleCameras(destroyed, dropOrphanContexts)
	}

	private fun unbindCameraX() {
		try {
			// Checked again because this runs from a delayed task and a camera page may have
			// opened since.
			if (hasAliveCameraPage() || hasForegroundCameraPreview()) return
			val ctx = appContext()?.applicationContext ?: return
			// Resolved by name; if CameraX is not on the classpath the outer catch ends the call.
			val pcpClz = Class.forName("androidx.camera.lifecycle.ProcessCameraProvider")
			val getInstance = pcpClz.getMethod("getInstance", Context::class.java)
			// ProcessCameraProvider.getInstance returns a future that yields the provider.
			val providerFuture = getInstance.invoke(null, ctx) ?: return
			// Liveness is checked once more just before unbindAll, since this may run later than
			// when it was built.
			val runnable = Runnable {
				try {
					if (hasAliveCameraPage() || hasForegroundCameraPreview()) return@Runnable
					val provider = providerFuture.javaClass.getMethod("get").invoke(providerFuture)
					if (provider != null) {
						tryInvokeNamed(provider, "unbindAll")
					}
				} catch (_: Throwable) {
				}
			}
			var done = false
			try {
				val d = providerFuture.javaClass.getMethod("isDone").invoke(providerFuture)
				// A result that is not a Boolean counts as not done.
				done = d as? Boolean ?: false
			} catch (_: Throwable) {
			}
			if (done) {
				// Runs inline on the main thread; from any other thread it is posted to the main
				// handler.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					runnable.run()
				} else {
					mainHandler.post(runnable)
				}
			} else {
				try {
					var addListener: Method? = null
					// Takes the first public two-argument addListener; if none is found or the
					// call throws, the runnable is posted after 100 ms instead.
					for (m in providerFuture.javaClass.methods) {
						if (m.name == "addListener" && m.parameterTypes.size == 2) {
							addListener = m
							break
						}
					}
					addListener?.let { m ->
						m.invoke(providerFuture, runnable, mainHandler)
					} ?: run {
						mainHandler.postDelayed(runnable, 100L)
					}
				} catch (_: Throwable) {
					mainHandler.postDelayed(runnable, 100L)
				}
			}
		} catch (_: Throwable) {
		}
	}

	/** 前台是否仍有相机预览（含 OCR 扫描页） */
	private fun hasForegroundCameraPreview(): Boolean {
		// Reads the hidden ActivityThread.mActivities map and each record's activity field;
		// destroyed or finishing activities are skipped, the OCR scan page counts at once, and
		// others count if their decor view tree holds a preview. Any reflection failure yields
		// false.
		try {
			val atClz = Class.forName("android.app.ActivityThread")
			val at = atClz.getMethod("currentActivityThread").invoke(null) ?: return false
			val mActivitiesField = atClz.getDeclaredField("mActivities")
			mActivitiesField.isAccessible = true
			val mActivities = mActivitiesField.get(at) as? Map<*, *> ?: return false
			for (record in mActivities.values) {
				if (record == null) continue
				val recordClz = record.javaClass
				var rf: Field? = null
				try {
					rf = recordClz.getDeclaredField("activity")
				} catch (_: Throwable) {
				}
				if (rf == null) continue
				rf.isAccessible = true
				val activity = rf.get(record) as? Activity ?: continue
				if (activity.isDestroyed || activity.isFinishing) continue
				if (isXtOcrScanActivity(activity)) return true
				val decor = activity.window?.decorView ?: continue
				if (viewTreeHasCameraPreview(decor, 0)) return true
			}
		} catch (_: Throwable) {
		}
		return false
	}

	/**
	 * Stops deeper than 22 levels. A view counts by class name alone, or as a SurfaceView or
	 * TextureView with one of its 10 nearest ancestors named with Camera or Preview; for example,
	 * a TextureView inside a class named FooCameraLayout returns true.
	 */
	private fun viewTreeHasCameraPreview(v: View, depth: Int): Boolean {
		if (depth > 22) return false
		val name = v.javaClass.name
		if (name.contains("PreviewView")) return true
		if (name.contains("UniCamera")) return true
		if (v is SurfaceView || v is TextureView) {
			var p: ViewParent? = v.parent
			var i = 0
			while (p != null && i < 10) {
				val pn = p.javaClass.name
				if (pn.contains("Camera") || pn.contains("Preview")) return true
				p = (p as? View)?.parent
				i += 1
			}
		}
		if (v is ViewGroup) {
			for (i in 0 until v.childCount) {
				val child = v.getChildAt(i) ?: continue
				if (viewTreeHasCameraPreview(child, depth + 1)) return true
			}
		}
		return false
	}

	/** 是否仍有未销毁的相机页面（OCR 扫描页、前台预览或 ProxyModule 中存活的相机缓存） */
	private fun hasAliveCameraPage(): Boolean {
		if (hasAliveXtOcrScanActivity()) return true
		if (hasForegroundCameraPreview()) return true
		try {
			val proxyClz = Class.forName(PROXY_MODULE)
			for (map in collectStaticMaps(proxyClz)) {
				// Iterates a copy of the entries, so the loop does not walk the live map while
				// other code changes it.
				for (e in ArrayList(map.entries)) {
					val holder = e.value ?: continue
					if (!isCameraProxyEntry(holder)) continue
					val activity = resolveActivityFromCameraChain(holder)
					// An entry counts as alive only if its chain resolves to a live Activity and
					// its element is not detached; an entry whose Activity cannot be resolved is
					// skipped.
					if (activity == null || activity.isDestroyed || activity.isFinishing) continue
					val element = readAnyElement(holder)
					if (element != null && isDetachedElement(element)) continue
					return true
				}
			}
		} catch (_: Throwable) {
		}
		return false
	}

	/** 活动线程中是否存在未销毁的 OCR 扫描页 */
	private fun hasAliveXtOcrScanActivity(): Boolean {
		try {
			val atClz = Class.forName("android.app.ActivityThread")
			val at = atClz.getMethod("currentActivityThread").invoke(null) ?: return false
			val f = atClz.getDeclaredField("mActivities")
			f.isAccessible = true
			val mActivities = f.get(at) as? Map<*, *> ?: return false
			for (record in mActivities.values) {
				if (record == null) continue
				// Record classes without an activity field are skipped.
				val rf = record.javaClass.let {
					try {
						it.getDeclaredField("activity")
					} catch (_: Throwable) {
						null
					}
				} ?: continue
				rf.isAccessible = true
				val activity = rf.get(record) as? Activity ?: continue
				if (!isXtOcrScanActivity(activity)) continue
				if (activity.isDestroyed || activity.isFinishing) continue
				return true
			}
		} catch (_: Throwable) {
		}
		return false
	}

	/**
	 * For each camera holder, checks the element's views and their descendants, then walks the
	 * holder's object graph with a fresh seen set.
	 */
	private fun clearPreviewViewSurfaceProviders(destroyed: Activity?) {
		try {
			val proxyClz = Class.forName(PROXY_MODULE)
			for (map in collectStaticMaps(proxyClz)) {
				for (e in ArrayList(map.entries)) {
					val holder = e.value ?: continue
					if (!isCameraProxyEntry(holder)) continue
					val element = readAnyElement(holder)
					for (view in collectAndroidViews(element)) {
						clearPreviewViewIfLeaking(view, destroyed)
						walkViewTree(view, 0) { v ->
							clearPreviewViewIfLeaking(v, destroyed)
						}
					}
					walkObjectGraphForPreview(holder, destroyed, 0, HashSet())
				}
			}
		} catch (_: Throwable) {
		}
	}

	private fun clearPreviewViewIfLeaking(view: View, destroyed: Activity?) {
		val name = view.javaClass.name
		if (!name.contains("PreviewView")) return
		// Found by unwrapping the view's context, so a view created with a non-Activity context
		// gives null and can only leak through the detach test.
		val viewActivity = activityFromContext(view.context)
		// 曾经挂载过、现已脱离窗口
		val detachedAfterAttach = !view.isAttachedToWindow && viewWindowAttachCount(view) > 0
		val leaking = (destroyed != null && viewActivity === destroyed)
			|| viewActivity?.isDestroyed == true
			|| viewActivity?.isFinishing == true
			|| detachedAfterAttach
		if (!leaking) return
		try {
			val controllerClz = Class.forName("androidx.camera.view.CameraController")
			// Calls setController with the exact CameraController type; if that class cannot be
			// loaded, any one-argument setController is called with null.
			tryInvokeNamed(view, "setController", arrayOf(controllerClz), arrayOf(null))
		} catch (_: Throwable) {
			try {
				val m = view.javaClass.methods.find {
					it.name == "setController" && it.parameterTypes.size == 1
				}
				m?.invoke(view, null)
			} catch (_: Throwable) {
			}
		}
		// The surface provider field is nulled whether or not the controller call succeeded.
		nullField(view, "mSurfaceProvider")
	}

	/**
	 * Returns 1 when the field cannot be read, so a detached view is then treated as having been
	 * attached.
	 */
	private fun viewWindowAttachCount(view: View): Int {
		return try {
			val f = android.view.View::class.java.getDeclaredField("mWindowAttachCount")
			f.isAccessible = true
			f.getInt(view)
		} catch (_: Throwable) {
			1
		}
	}

	/**
	 * Pre-order walk that visits the root itself and stops below depth 16.
	 */
	private fun walkViewTree(root: View, depth: Int, visit: (View) -> Unit) {
		if (depth > 16) return
		visit(root)
		if (root !is ViewGroup) return
		for (i in 0 until root.childCount) {
			val child = root.getChildAt(i) ?: continue
			walkViewTree(child, depth + 1, visit)
		}
	}

	/**
	 * Tries three getters in order and keeps every View returned, so the same view can appear more
	 * than once.
	 */
	private fun collectAndroidViews(element: Any?): List<View> {
		val out = ArrayList<View>()
		if (element == null) return out
		for (m in arrayOf("getAndroidView", "getView", "getInnerView")) {
			try {
				val method = element.javaClass.methods.find {
					it.name == m && it.parameterTypes.isEmpty()
				} ?: continue
				val v = method.invoke(element)
				if (v is View) out.add(v)
			} catch (_: Throwable) {
			}
		}
		return out
	}

	/** 递归清理对象图中的 PreviewView / Preview */
	private fun walkObjectGraphForPreview(
		node: Any?,
		destroyed: Activity?,
		depth: Int,
		seen: HashSet<Int>
	) {
		// The graph is cut at depth 5, and seen holds identity hashes so a cycle ends at its first
		// repeat.
		if (node == null || depth > 5) return
		val id = System.identityHashCode(node)
		if (!seen.add(id)) return
		// Views are checked but not descended into; view trees are walked separately by
		// walkViewTree.
		if (node is View) {
			clearPreviewViewIfLeaking(node, destroyed)
			return
		}
		val className = node.javaClass.name
		// Matches any class name containing this text, not only the Preview class itself.
		if (className.indexOf("androidx.camera.core.Preview") >= 0) {
			try {
				nullField(node, "mSurfaceProvider")
				val surfaceProviderClz = Class.forName("androidx.camera.core.Preview\$SurfaceProvider")
				// Clears the provider through the exact setter signature; if the SurfaceProvider
				// class cannot be loaded, any one-argument setSurfaceProvider is tried.
				tryInvokeNamed(node, "setSurfaceProvider", arrayOf(surfaceProviderClz), arrayOf(null))
			} catch (_: Throwable) {
				try {
					val m = node.javaClass.methods.find {
						it.name == "setSurfaceProvider" && it.parameterTypes.size == 1
					}
					m?.invoke(node, null)
				} catch (_: Throwable) {
				}
			}
		}
		try {
			var clz: Class<*>? = node.javaClass
			var levels = 0
			// Covers declared fields of the class and up to two superclasses.
			while (clz != null && levels < 3) {
				for (f in clz.declaredFields) {
					try {
						if (Modifier.isStatic(f.modifiers)) continue
						val ft = f.type
						if (ft.isPrimitive || ft == String::class.java) continue
						val tn = ft.name
						// Follows only fields whose declared type is a View or has Preview, Camera
						// or UseCase in its name; a field declared as Object is skipped whatever
						// it holds.
						if (tn.indexOf("Preview") < 0 && tn.indexOf("Camera") < 0
							&& tn.indexOf("UseCase") < 0 && !android.view.View::class.java.isAssignableFrom(ft)) {
							continue
						}
						f.isAccessible = true
						val v = f.get(node) ?: continue
						// A value for which numberEquals(v, node) holds is not descended into.
						if (numberEquals(v, node)) continue
						walkObjectGraphForPreview(v, destroyed, depth + 1, seen)
					} catch (_: Throwable) {
					}
				}
				clz = clz.superclass
				levels += 1
			}
		} catch (_: Throwable) {
		}
	}

	/** paramTypes 为 null 时只调用同名无参方法，否则按参数类型精确查找 */
	private fun tryInvokeNamed(
		obj: Any,
		name: String,
		paramTypes: Array<Class<*>>? = null,
		args: Array<Any?>? = null
	) {
		try {
			if (paramTypes == null) {
				val method = obj.javaClass.methods.find {
					it.name == name && it.parameterTypes.isEmpty()
				} ?: return
				method.invoke(obj)
			} else {
				// getMethod finds only public methods; a missing method or a failing call is
				// ignored.
				val method = obj.javaClass.getMethod(name, *paramTypes)
				method.invoke(obj, *(args ?: emptyArray()))
			}
		} catch (_: Throwable) {
		}
	}

	private fun clearCameraManagerConfigMap(destroyed: Activity?) {
		try {
			val clz = Class.forName(CAMERA_MANAGER)
			// Prefers the static field configMap, else the first static Map field found.
			val configMap = findStaticMap(clz, "configMap") ?: return
			val keysToRemove = ArrayList<Any?>()
			for (e in ArrayList(configMap.entries)) {
				val key = e.key
				val manager = e.value ?: continue
				// A key whose class looks like a native view element is used as the element;
				// otherwise the element is read from the manager.
				val element = if (key != null && looksLikeElement(key)) key else readAnyElement(manager)
				val analysisCb = readField(manager, "analysisCallback")
				// An entry is dropped if either the manager's element or the analysis callback's
				// element qualifies.
				val shouldDrop = shouldDropElement(element, destroyed)
					|| shouldDropElement(readAnyElement(analysisCb), destroyed)
				if (!shouldDrop) continue
				// References are cut before removal, so the objects no longer point at the element
				// even if something else still holds them.
				nullAnyElement(analysisCb)
				nullField(manager, "analysisCallback")
				keysToRemove.add(key)
			}
			// Removal happens after the loop, which iterates a copy, so the map is not changed
			// while being read.
			for (k in keysToRemove) {
				try {
					configMap.remove(k)
				} catch (_: Throwable) {
				}
			}
		} catch (_: Throwable) {
		}
	}

	private fun clearProxyModuleCameras(destroyed: Activity?, dropOrphanContexts: Boolean = false) {
		try {
			val proxyClz = Class.forName(PROXY_MODULE)
			for (map in collectStaticMaps(proxyClz)) {
				val keysToRemove = ArrayList<Any?>()
				for (e in ArrayList(map.entries)) {
					val holder = e.value ?: continue
					if (!isCameraProxyEntry(holder)) continue
					val element = readAnyElement(holder)
					// Checks the element first, then the whole proxy chain.
					var shouldDrop = shouldDropElement(element, destroyed)
						|| shouldDropCameraChain(holder, destroyed)
					// dropOrphanContexts 时，也清理反查不到存活 Activity 或元素已脱离窗口的 CameraContext
					if (!shouldDrop && dropOrphanContexts && isCameraContextEntry(holder)) {
						val resolved = resolveActivityFromCameraChain(holder)
						shouldDrop = resolved == null
							|| resolved.isDestroyed
							|| resolved.isFinishing
							|| (element != null && isDetachedElement(element))
					}
					if (!shouldDrop) continue
					// The chain is released before the entry leaves the map, while the holder is
					// still at hand.
					releaseCameraProxyChain(holder)
					keysToRemove.add(e.key)
				}
				for (k in keysToRemove) {
					try {
						map.remove(k)
					} catch (_: Throwable) {
					}
				}
			}
		} catch (_: Throwable) {
		}
	}

	/** 相机链路反查到的 Activity 已销毁/是目标 Activity，或其元素已脱离窗口时回收 */
	private fun shouldDropCameraChain(holder: Any?, destroyed: Activity?): Boolean {
		if (holder == null) return false
		val activity = resolveActivityFromCameraChain(holder)
		if (activity != null) {
			if (destroyed != null && activity === destroyed) return true
			if (activity.isDestroyed || activity.isFinishing) return true
		}
		// Covers chains where no Activity resolved but a page or element field still leads to the
		// target.
		if (destroyed != null && referencesActivityDeep(holder, destroyed)) return true
		val element = readAnyElement(holder)
		if (element != null && isDetachedElement(element)) return true
		if (activity?.isDestroyed == true || activity?.isFinishing == true) return true
		return false
	}

	/** 从 CameraContext/CameraInstance 反查 Activity，覆盖 __instance / $element 委托 / cameraImpl */
	private fun resolveActivityFromCameraChain(node: Any?): Activity? {
		// Tries direct activity fields, then the inner instance, then the element, then
		// cameraImpl, and only then the broad search in resolveActivityDeep.
		if (node == null) return null
		if (node is Activity) return node
		for (name in arrayOf("activity", "mActivity")) {
			val direct = readField(node, name)
			if (direct is Activity) return direct
		}
		var inner = readField(node, "__instance") ?: readField(node, "instance")
		if (inner != null && !numberEquals(inner, node)) {
			resolveActivityFromCameraChain(inner)?.let { return it }
		}
		var el = readDelegatedOrDirect(node, "element")
		if (el == null) {
			el = readField(node, "\$element") ?: readField(node, "mElement")
		}
		if (el != null && !numberEquals(el, node)) {
			resolveActivityFromCameraChain(el)?.let { return it }
		}
		var impl = readField(node, "cameraImpl") ?: readField(node, "mCameraImpl")
		if (impl != null && !numberEquals(impl, node)) {
			resolveActivityFromCameraChain(impl)?.let { return it }
		}
		return resolveActivityDeep(node)
	}

	/** 释放 Proxy → CameraContext → __instance → cameraImpl 链路上持有的 Activity 与元素引用 */
	private fun releaseCameraProxyChain(holder: Any?) {
		// Works on the inner instance first, then the holder; release methods are called last,
		// after the element and Activity links are cut.
		if (holder == null) return
		try {
			val inner = readField(holder, "__instance") ?: readField(holder, "instance")
			if (inner != null) {
				releaseCameraImplSide(inner)
				nullDelegatedOrDirect(inner, "element")
				nullAnyElement(inner)
				// Both names are nulled because either form may be the one present.
				nullField(holder, "__instance")
				nullField(holder, "instance")
			}
			releaseCameraImplSide(holder)
			nullAnyElement(holder)
			tryInvokeRelease(holder)
			if (inner != null) tryInvokeRelease(inner)
		} catch (_: Throwable) {
		}
	}

	/**
	 * Handles a cameraImpl reached through the element, then one held by the node itself; in each
	 * case the release method runs before its Activity fields are nulled.
	 */
	private fun releaseCameraImplSide(node: Any?) {
		if (node == null) return
		var element = readDelegatedOrDirect(node, "element")
		if (element == null) {
			element = readField(node, "\$element") ?: readField(node, "mElement")
		}
		if (element != null) {
			val cameraImpl = readField(element, "cameraImpl") ?: readField(element, "mCameraImpl")
			if (cameraImpl != null) {
				tryInvokeRelease(cameraImpl)
				// Walked without a target Activity, so a PreviewView is cleared only if its
				// Activity is gone or it has left its window.
				walkObjectGraphForPreview(cameraImpl, null, 0, HashSet())
				nullField(cameraImpl, "activity")
				nullField(cameraImpl, "mActivity")
				nullField(element, "cameraImpl")
				nullField(element, "mCameraImpl")
			}
			nullField(element, "activity")
			nullField(element, "mActivity")
			for (view in collectAndroidViews(element)) {
				clearPreviewViewIfLeaking(view, null)
				walkViewTree(view, 0) { v -> clearPreviewViewIfLeaking(v, null) }
			}
		}
		val cameraImpl = readField(node, "cameraImpl") ?: readField(node, "mCameraImpl")
		if (cameraImpl != null) {
			tryInvokeRelease(cameraImpl)
			walkObjectGraphForPreview(cameraImpl, null, 0, HashSet())
			nullField(cameraImpl, "activity")
			nullField(cameraImpl, "mActivity")
			nullField(node, "cameraImpl")
			nullField(node, "mCameraImpl")
		}
		nullField(node, "activity")
		nullField(node, "mActivity")
	}

	/**
	 * Reads the plain field first, then the backing object of a delegated property named
	 * prop$delegate, taking its value or _value field.
	 */
	private fun readDelegatedOrDirect(holder: Any?, prop: String): Any? {
		if (holder == null) return null
		var v = readField(holder, prop)
		if (v != null) return v
		val del = readField(holder, "$prop\$delegate") ?: return null
		return readField(del, "value") ?: readField(del, "_value")
	}

	/**
	 * Nulls the plain field and both value fields of the delegate, since the property may be
	 * stored either way.
	 */
	private fun nullDelegatedOrDirect(holder: Any?, prop: String) {
		if (holder == null) return
		nullField(holder, prop)
		val del = readField(holder, "$prop\$delegate")
		if (del != null) {
			nullField(del, "value")
			nullField(del, "_value")
		}
	}

	/** element 为 null、引用已销毁 Activity，或反查不到 Activity 时已脱离窗口 */
	private fun shouldDropElement(element: Any?, destroyed: Activity?): Boolean {
		// A missing element is dropped only in a pass that targets a destroyed Activity.
		if (element == null) return destroyed != null
		if (destroyed != null && referencesActivityDeep(element, destroyed)) return true
		val elementActivity = resolveActivityDeep(element)
		// When an Activity resolves, its state decides; when none resolves, detachment decides.
		if (elementActivity != null) {
			if (destroyed != null && elementActivity === destroyed) return true
			return elementActivity.isDestroyed || elementActivity.isFinishing
		} else if (destroyed != null) {
			return isDetachedElement(element)
		}
		return isDetachedElement(element)
	}

	/**
	 * The first View returned by the three getters decides: attached gives false, a positive
	 * attach count gives true, and an unreadable count gives true. No view or a failing getter
	 * gives false.
	 */
	private fun isDetachedElement(element: Any): Boolean {
		var view: android.view.View? = null
		try {
			for (m in arrayOf("getAndroidView", "getView", "getInnerView")) {
				val method = element.javaClass.methods.find {
					it.name == m && it.parameterTypes.isEmpty()
				} ?: continue
				val v = method.invoke(element)
				if (v is android.view.View) {
					view = v
					if (v.isAttachedToWindow) return false
					break
				}
			}
		} catch (_: Throwable) {
			return false
		}
		view ?: return false
		try {
			val f = android.view.View::class.java.getDeclaredField("mWindowAttachCount")
			f.isAccessible = true
			val count = f.getInt(view)
			return count > 0
		} catch (_: Throwable) {
			return true
		}
	}

	/**
	 * Walks the superclass chain; names under the camera package may also match CameraImpl, while
	 * simple names from any package match only CameraContext or CameraInstance.
	 */
	private fun isCameraProxyEntry(obj: Any): Boolean {
		var clz: Class<*>? = obj.javaClass
		while (clz != null) {
			val n = clz.name
			if (n.startsWith(CAMERA_PKG)) {
				if (n.contains("CameraInstance")) return true
				if (n.contains("CameraContext")) return true
				if (n.contains("CameraImpl")) return true
			}
			val sn = clz.simpleName
			if (sn.contains("CameraContext") || sn.contains("CameraInstance")) return true
			clz = clz.superclass
		}
		return false
	}

	/**
	 * Unlike isCameraProxyEntry, any package matches.
	 */
	private fun isCameraContextEntry(obj: Any): Boolean {
		var clz: Class<*>? = obj.javaClass
		while (clz != null) {
			val n = clz.name
			if (n.contains("CameraContext")) return true
			val sn = clz.simpleName
			if (sn.contains("CameraContext")) return true
			clz = clz.superclass
		}
		return false
	}

	private fun looksLikeElement(obj: Any): Boolean {
		val n = obj.javaClass.name
		return n.contains("UniNativeViewElement") || n.contains("NativeViewElement")
	}

	/**
	 * Looks in the inner instance first, then the element fields, delegate included, then the
	 * get$element and getElement getters; the first non-null found is returned.
	 */
	private fun readAnyElement(holder: Any?): Any? {
		if (holder == null) return null
		val inner = readField(holder, "__instance") ?: readField(holder, "instance")
		if (inner != null && !numberEquals(inner, holder)) {
			readAnyElement(inner)?.let { return it }
		}
		var e = readField(holder, "\$element")
		if (e == null) {
			e = readDelegatedOrDirect(holder, "element") ?: readField(holder, "mElement")
		}
		if (e != null) return e
		for (m in arrayOf("get\$element", "getElement")) {
			try {
				val method = holder.javaClass.methods.find {
					it.name == m && it.parameterTypes.isEmpty()
				} ?: continue
				val v = method.invoke(holder)
				if (v != null) return v
			} catch (_: Throwable) {
			}
		}
		return null
	}

	/**
	 * Clears all three element slots, because a holder may use any of them.
	 */
	private fun nullAnyElement(holder: Any?) {
		if (holder == null) return
		nullField(holder, "\$element")
		nullDelegatedOrDirect(holder, "element")
		nullField(holder, "mElement")
	}

	/**
	 * Calls only the first zero-argument method, in this order, that exists and returns without
	 * throwing; an object with both close and release gets only close.
	 */
	private fun tryInvokeRelease(obj: Any) {
		for (m in arrayOf("close", "release", "destroy", "stop", "unbind", "dispose")) {
			try {
				val method = obj.javaClass.methods.find {
					it.name == m && it.parameterTypes.isEmpty()
				} ?: continue
				method.invoke(obj)
				return
			} catch (_: Throwable) {
			}
		}
	}

	/**
	 * Tries, in order: the node itself, a View's context, the Activity getters, named activity and
	 * page fields (recursively), the view getters with up to 12 ancestors, and finally every
	 * instance field.
	 */
	private fun resolveActivityDeep(node: Any?): Activity? {
		if (node == null) return null
		if (node is Activity) return node
		if (node is View) {
			return activityFromContext(node.context)
		}
		for (m in arrayOf("getAndroidActivity", "getActivity")) {
			try {
				val method = node.javaClass.methods.find {
					it.name == m && it.parameterTypes.isEmpty()
				} ?: continue
				val v = method.invoke(node)
				if (v is Activity) return v
			} catch (_: Throwable) {
			}
		}
		for (name in arrayOf("activity", "mActivity", "uniPage", "page", "mPage")) {
			try {
				val v = readField(node, name) ?: continue
				resolveActivityDeep(v)?.let { return it }
			} catch (_: Throwable) {
			}
		}
		for (m in arrayOf("getAndroidView", "getView", "getInnerView")) {
			try {
				val method = node.javaClass.methods.find {
					it.name == m && it.parameterTypes.isEmpty()
				} ?: continue
				val v = method.invoke(node)
				if (v is View) {
					activityFromContext(v.context)?.let { return it }
					var p: ViewParent? = v.parent
					var d = 0
					while (p != null && d < 12) {
						activityFromContext((p as? View)?.context)?.let { return it }
						p = (p as? View)?.parent
						d += 1
					}
				}
			} catch (_: Throwable) {
			}
		}
		try {
			var clz: Class<*>? = node.javaClass
			var levels = 0
			// Covers the class and up to three superclasses.
			while (clz != null && levels < 4) {
				for (f in clz.declaredFields) {
					try {
						if (Modifier.isStatic(f.modifiers)) continue
						val ft = f.type
						val isPage = Activity::class.java.isAssignableFrom(ft)
							|| View::class.java.isAssignableFrom(ft)
							|| ft.name.contains("uniPage") || ft.name.contains("UniPage")
							|| ft.name.contains("x7") || ft.name.contains("g7")
						// Fields of any non-primitive type other than String are read, but a value
						// yields a result only if it is an Activity or a View whose context
						// unwraps to one.
						if (!isPage && (ft.isPrimitive || ft == String::class.java)) continue
						f.isAccessible = true
						val v = f.get(node) ?: continue
						if (numberEquals(v, node)) continue
						when (v) {
							is Activity -> return v
							is View -> activityFromContext(v.context)?.let { return it }
						}
					} catch (_: Throwable) {
					}
				}
				clz = clz.superclass
				levels += 1
			}
		} catch (_: Throwable) {
		}
		return null
	}

	/** 是否仍直接或间接引用目标 Activity（含 page/页面字段） */
	private fun referencesActivityDeep(node: Any?, target: Activity): Boolean {
		if (node == null) return false
		if (node === target) return true
		// Identity comparison; an Activity that is equal but a different instance does not match.
		if (resolveActivityDeep(node) === target) return true
		if (node is View) {
			if (activityFromContext(node.context) === target) return true
			var p: ViewParent? = node.parent
			var d = 0
			// Checks the contexts of up to 16 ancestor views.
			while (p != null && d < 16) {
				if (activityFromContext((p as? View)?.context) === target) return true
				p = (p as? View)?.parent
				d += 1
			}
		}
		// Recurses through page and element fields with no depth limit.
		for (name in arrayOf("uniPage", "page", "mPage", "\$element", "element")) {
			try {
				val v = readField(node, name) ?: continue
				if (!numberEquals(v, node) && referencesActivityDeep(v, target)) return true
			} catch (_: Throwable) {
			}
		}
		return false
	}

	/**
	 * Unwraps ContextWrapper base contexts up to 8 times; for example, a ContextThemeWrapper
	 * around an Activity returns that Activity on the second step.
	 */
	private fun activityFromContext(ctx: Context?): Activity? {
		var c = ctx
		var guard = 0
		while (c != null && guard < 8) {
			if (c is Activity) return c
			c = if (c is android.content.ContextWrapper) {
				(c as android.content.ContextWrapper).baseContext
			} else {
				null
			}
			guard += 1
		}
		return null
	}

	/**
	 * The preferred field is tried first; the fallback takes the first static Map field in
	 * declaredFields order, which the JVM does not define.
	 */
	private fun findStaticMap(clz: Class<*>, preferredName: String): MutableMap<Any?, Any?>? {
		try {
			val f = clz.getDeclaredField(preferredName)
			f.isAccessible = true
			val map = f.get(null)
			if (map is MutableMap<*, *>) return map as MutableMap<Any?, Any?>
		} catch (_: Throwable) {
		}
		for (f in clz.declaredFields) {
			try {
				if (!Modifier.isStatic(f.modifiers)) continue
				if (!Map::class.java.isAssignableFrom(f.type)) continue
				f.isAccessible = true
				val map = f.get(null)
				if (map is MutableMap<*, *>) return map as MutableMap<Any?, Any?>
			} catch (_: Throwable) {
			}
		}
		return null
	}

	/**
	 * Gathers every static Map field of the class, whatever its name.
	 */
	private fun collectStaticMaps(clz: Class<*>): List<MutableMap<Any?, Any?>> {
		val out = ArrayList<MutableMap<Any?, Any?>>()
		for (f in clz.declaredFields) {
			try {
				if (!Modifier.isStatic(f.modifiers)) continue
				if (!Map::class.java.isAssignableFrom(f.type)) continue
				f.isAccessible = true
				val map = f.get(null)
				if (map is MutableMap<*, *>) out.add(map as MutableMap<Any?, Any?>)
			} catch (_: Throwable) {
			}
		}
		return out
	}

	/**
	 * Searches the class and then its superclasses for a declared field of that name; a missing
	 * field and a null value both give null.
	 */
	private fun readField(obj: Any?, name: String): Any? {
		if (obj == null) return null
		var clz: Class<*>? = obj.javaClass
		while (clz != null) {
			try {
				val f = clz.getDeclaredField(name)
				f.isAccessible = true
				return f.get(obj)
			} catch (_: Throwable) {
				clz = clz.superclass
			}
		}
		return null
	}

	/**
	 * Sets the first declared field of that name, searching the class and then its superclasses; a
	 * missing field changes nothing.
	 */
	private fun nullField(obj: Any?, name: String) {
		if (obj == null) return
		var clz: Class<*>? = obj.javaClass
		while (clz != null) {
			try {
				val f = clz.getDeclaredField(name)
				f.isAccessible = true
				f.set(obj, null)
				return
			} catch (_: Throwable) {
				clz = clz.superclass
			}
		}
	}

	private fun appContext(): Context? {
		try {
			val atClz = Class.forName("android.app.ActivityThread")
			// ActivityThread.currentApplication is a hidden platform method; if it fails or
			// returns something that is not a Context, null is returned.
			val app = atClz.getMethod("currentApplication").invoke(null)
			if (app is Context) return app
		} catch (_: Throwable) {
		}
		return null
	}
}
