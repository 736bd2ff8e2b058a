/*
 * Releases PDF viewer objects that stay referenced from the static Map fields of a bridge class,
 * which it finds by reflection, once their Activity is gone. install registers lifecycle callbacks
 * on the current Application once. On each destroyed activity it sweeps right away, sweeps again
 * from a message posted to the main looper, and runs an orphan sweep 600 ms later. A sweep
 * collects the static maps, unwraps each entry, keeps the objects whose class chain matches
 * NativePdfViewer, finds their Activity, releases them and then removes the map entries that refer
 * to them. Every reflective failure is swallowed, so a missing class or field just means nothing
 * is cleared.
 */
package uts.sdk.modules.aimcbdPdfViewer

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import io.dcloud.uts.numberEquals
import java.lang.reflect.Modifier

/**
 * aim-cbd-pdf-viewer 内存/崩溃防护
 * Activity 销毁时及延迟兜底，清理 ProxyModule 静态表中残留的 NativePdfViewer 实例（按本插件包名匹配）。
 */
object AimcbdPdfViewerLeakHelper {
	/**
	 * Volatile so the check in install can run without the lock; the flag is written only inside
	 * the synchronized block and is checked again there.
	 */
	@Volatile
	private var installed = false
	private val mainHandler = Handler(Looper.getMainLooper())

	private const val PDF_PKG = "uts.sdk.modules.aimcbdPdfViewer"
	private const val PROXY_MODULE = "io.dcloud.uniappxv.json_bridge.uts.ProxyModule"

	/**
	 * Asks ActivityThread.currentApplication by reflection; returns null if any step throws or the
	 * result is not a Context.
	 */
	private fun appContext(): Context? {
		try {
			val cls = Class.forName("android.app.ActivityThread")
			val app = cls.getMethod("currentApplication").invoke(null)
			if (app is Context) return app
		} catch (_: Throwable) {}
		return null
	}

	@JvmStatic
	fun install() {
		if (installed) return
		val app = appContext()?.applicationContext
		// Returns without setting installed, so a later call tries to register again.
		if (app !is Application) return
		synchronized(this) {
			if (installed) return
			try {
				app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
					override fun onActivityCreated(activity: Activity, b: Bundle?) {}
					override fun onActivityStarted(activity: Activity) {}
					override fun onActivityResumed(activity: Activity) {}
					override fun onActivityPaused(activity: Activity) {}
					override fun onActivityStopped(activity: Activity) {}
					override fun onActivitySaveInstanceState(activity: Activity, b: Bundle) {}
					override fun onActivityDestroyed(activity: Activity) {
						// 先同步清一次，再下一帧清一次，600ms 后清孤儿兜底
						clearForActivity(activity)
						// This pass runs on the main looper after the current message, so it
						// catches entries that were not yet in the maps during the synchronous
						// pass.
						mainHandler.post { clearForActivity(activity) }
						// The orphan sweep does not look at this activity; it drops any viewer
						// whose own activity is destroyed or finishing.
						mainHandler.postDelayed({ clearOrphans() }, 600L)
					}
				})
				// Set only after registration succeeds; if registerActivityLifecycleCallbacks
				// throws, the flag stays false and the next call retries.
				installed = true
			} catch (_: Throwable) {}
		}
	}

	/** 释放指定实例，并从 ProxyModule 静态表移除引用它的条目 */
	@JvmStatic
	fun unregister(instance: Any?) {
		if (instance == null) return
		// Registers the lifecycle hook as a side effect, so unregister alone is enough to turn on
		// the automatic cleanup.
		install()
		try {
			releaseNativePdfViewer(instance)
			removeFromProxyMaps { v -> referencesViewer(v, instance) }
		} catch (_: Throwable) {}
	}

	/** 清理属于已销毁 Activity 的 PDF 实例 */
	@JvmStatic
	fun clearForActivity(destroyed: Activity?) {
		if (destroyed == null) return
		install()
		try {
			dropViewers { pdf -> belongsToDeadActivity(pdf, destroyed) }
		} catch (_: Throwable) {}
	}

	/** 清理所属 Activity 已销毁或正在结束的 PDF 实例 */
	@JvmStatic
	fun clearOrphans() {
		install()
		try {
			dropViewers { pdf -> isDefinitelyDead(pdf) }
		} catch (_: Throwable) {}
	}

	/**
	 * Runs in two phases: it first picks victims from all maps, then releases them, and only then
	 * removes the entries that point to them. A viewer whose Activity cannot be resolved is never
	 * chosen.
	 */
	private fun dropViewers(shouldDrop: (Any) -> Boolean) {
		val proxyCls = Class.forName(PROXY_MODULE)
		val victims = ArrayList<Any>()
		for (map in collectStaticMaps(proxyCls)) {
			for (entry in ArrayList(map.entries)) {
				val inner = entry.value ?: continue
				val pdf = unwrapProxy(inner) ?: inner
				if (!isNativePdfViewerEntry(pdf)) continue
				// A viewer reachable from several maps or entries is collected once, compared with
				// numberEquals.
				if (identityContains(victims, pdf)) continue
				if (shouldDrop(pdf)) victims.add(pdf)
			}
		}
		for (p in victims) releaseNativePdfViewer(p)
		// With no victims, this skips a second scan of the maps.
		if (victims.isEmpty()) return
		removeFromProxyMaps { v ->
			victims.any { referencesViewer(v, it) }
		}
	}

	/** proxy 值可能为 ProxyModule 且 __instance 持有 NativePdfViewer */
	private fun referencesViewer(value: Any?, viewer: Any): Boolean {
		// Matches the value itself, its unwrapped instance, or a host field on the unwrapped
		// value, with that host also tried unwrapped.
		if (numberEquals(value, viewer)) return true
		val u = unwrapProxy(value) ?: value
		if (numberEquals(u, viewer)) return true
		val host = readField(u, "host") ?: return false
		return numberEquals(host, viewer) || numberEquals(unwrapProxy(host), viewer)
	}

	private fun identityContains(list: List<Any>, item: Any): Boolean {
		for (x in list) if (numberEquals(x, item)) return true
		return false
	}

	private fun removeFromProxyMaps(shouldDrop: (Any) -> Boolean) {
		val proxyCls = Class.forName(PROXY_MODULE)
		for (map in collectStaticMaps(proxyCls)) {
			// Keys are gathered first and removed after the scan, so the map is not changed while
			// its entries are being walked. Each removal fails on its own without stopping the
			// rest.
			val dropKeys = ArrayList<Any?>()
			for (entry in ArrayList(map.entries)) {
				val v = entry.value ?: continue
				try {
					if (shouldDrop(v)) dropKeys.add(entry.key)
				} catch (_: Throwable) {}
			}
			for (key in dropKeys) {
				try {
					map.remove(key)
				} catch (_: Throwable) {}
			}
		}
	}

	private fun collectStaticMaps(clz: Class<*>): List<MutableMap<Any?, Any?>> {
		val out = ArrayList<MutableMap<Any?, Any?>>()
		for (f in clz.declaredFields) {
			try {
				// Only static fields whose current value is a Map are kept; null values and other
				// types are skipped.
				if (!Modifier.isStatic(f.modifiers)) continue
				f.isAccessible = true
				val v = f.get(null)
				if (v is MutableMap<*, *>) {
					@Suppress("UNCHECKED_CAST")
					out.add(v as MutableMap<Any?, Any?>)
				}
			} catch (_: Throwable) {}
		}
		return out
	}

	private fun unwrapProxy(value: Any?): Any? {
		if (value == null) return null
		// Prefers __instance, then instance. If both are missing or null, the value itself comes
		// back, so a non-null input never yields null.
		return readField(value, "__instance") ?: readField(value, "instance") ?: value
	}

	private fun isNativePdfViewerEntry(obj: Any): Boolean {
		var c: Class<*>? = obj.javaClass
		while (c != null) {
			val n = c.name
			// The class or any superclass counts if its full name is in this plugin's package and
			// contains NativePdfViewer. A class whose simple name contains it also counts, in any
			// package.
			if (n.startsWith(PDF_PKG) && n.indexOf("NativePdfViewer") >= 0) return true
			if (c.simpleName.indexOf("NativePdfViewer") >= 0) return true
			c = c.superclass
		}
		return false
	}

	private fun releaseNativePdfViewer(holder: Any?) {
		if (holder == null) return
		val raw = unwrapProxy(holder) ?: holder
		setBooleanField(raw, "destroyed", true)
		setBooleanField(holder, "destroyed", true)
		// The helper is read before the nullField calls below clear it; changing this order would
		// hand null to releaseHelper.
		releaseHelper(readField(raw, "helper") ?: readField(holder, "helper"))
		val cb = readField(raw, "callbacks") ?: readField(holder, "callbacks")
		// Detaches the callbacks object's back-reference before the viewer's own callbacks field
		// is dropped.
		nullField(cb, "host")
		nullField(raw, "helper")
		nullField(raw, "callbacks")
		nullField(raw, "listener")
		nullField(raw, "\$element")
		nullField(raw, "element")
		nullField(holder, "helper")
		nullField(holder, "callbacks")
		nullField(holder, "listener")
		nullField(holder, "\$element")
		nullField(holder, "element")
		nullField(holder, "__instance")
	}

	/**
	 * setCallbacks(null) and destroyHelper each run in their own try, so a failure in the first
	 * still lets the helper be destroyed.
	 */
	private fun releaseHelper(helper: Any?) {
		if (helper == null) return
		try {
			val setter = helper.javaClass.methods.firstOrNull {
				it.name == "setCallbacks" && it.parameterTypes.size == 1
			}
			setter?.invoke(helper, *arrayOfNulls(1))
		} catch (_: Throwable) {}
		try {
			val destroy = helper.javaClass.methods.firstOrNull {
				it.name == "destroyHelper" && it.parameterTypes.isEmpty()
			}
			destroy?.invoke(helper)
		} catch (_: Throwable) {}
	}

	private fun setBooleanField(obj: Any?, name: String, value: Boolean) {
		if (obj == null) return
		var c: Class<*>? = obj.javaClass
		var hop = 0
		// Walks at most 8 classes. A static field of that name ends the search unchanged. A set
		// that throws, such as on a non-boolean field, moves on to the superclass.
		while (c != null && hop < 8) {
			try {
				val f = c.getDeclaredField(name)
				if (Modifier.isStatic(f.modifiers)) return
				f.isAccessible = true
				f.set(obj, value)
				return
			} catch (_: Throwable) {
				c = c.superclass
				hop++
			}
		}
	}

	private fun readElement(holder: Any?): Any? {
		if (holder == null) return null
		return readField(holder, "\$element")
			?: readField(holder, "element")
			?: readField(holder, "mElement")
	}

	private fun belongsToDeadActivity(pdf: Any, destroyed: Activity): Boolean {
		val act = resolveActivity(pdf) ?: return false
		// The activity that was just destroyed matches by reference; any other resolved activity
		// counts only if it is destroyed or finishing.
		if (act === destroyed) return true
		return act.isDestroyed || act.isFinishing
	}

	private fun isDefinitelyDead(pdf: Any): Boolean {
		val act = resolveActivity(pdf) ?: return false
		return act.isDestroyed || act.isFinishing
	}

	/**
	 * Tries in order: element.getAndroidActivity(), the element's uniPage or page, the element's
	 * mContext or context, and last the helper field if it is a View.
	 */
	private fun resolveActivity(holder: Any?): Activity? {
		if (holder == null) return null
		val element = readElement(holder)
		if (element != null) {
			val activity = try {
				element.javaClass.methods
					.firstOrNull { it.name == "getAndroidActivity" && it.parameterTypes.isEmpty() }
					?.invoke(element) as? Activity
			} catch (_: Throwable) {
				null
			}
			if (activity != null) return activity
			val page = readField(element, "uniPage") ?: readField(element, "page")
			val fromPage = resolveActivityFromUniPage(page)
			if (fromPage != null) return fromPage
			val ctx = readField(element, "mContext") ?: readField(element, "context")
			val fromCtx = unwrapActivity(ctx)
			if (fromCtx != null) return fromCtx
		}
		val helper = readField(holder, "helper") as? View
		if (helper != null) return unwrapActivity(helper.context)
		return null
	}

	private fun resolveActivityFromUniPage(page: Any?): Activity? {
		if (page == null) return null
		for (name in arrayOf("activity", "mActivity", "getActivity")) {
			try {
				// Names starting with "get" are called as no-argument methods; the others are read
				// as fields.
				val candidate = if (name.startsWith("get")) {
					page.javaClass.methods
						.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
						?.invoke(page)
				} else {
					readField(page, name)
				}
				if (candidate is Activity) return candidate
			} catch (_: Throwable) {}
		}
		if (page is View) return unwrapActivity(page.context)
		return unwrapActivity(readField(page, "mContext"))
	}

	private fun unwrapActivity(ctx: Any?): Activity? {
		var c = ctx
		var guard = 0
		// Follows baseContext through at most 6 wrappers. For example, a ContextThemeWrapper
		// around an Activity resolves in one hop. A context that is neither an Activity nor a
		// ContextWrapper gives null.
		while (c != null && guard < 6) {
			if (c is Activity) return c
			if (c is ContextWrapper) {
				c = c.baseContext
				guard++
			} else {
				return null
			}
		}
		return null
	}

	private fun readField(obj: Any?, name: String): Any? {
		if (obj == null) return null
		var c: Class<*>? = obj.javaClass
		var hop = 0
		// Returns the first declared field of that name within 8 classes, even if its value is
		// null. A missing field and a null value both give null.
		while (c != null && hop < 8) {
			try {
				val f = c.getDeclaredField(name)
				f.isAccessible = true
				return f.get(obj)
			} catch (_: Throwable) {
				c = c.superclass
				hop++
			}
		}
		return null
	}

	private fun nullField(obj: Any?, name: String) {
		if (obj == null) return
		var c: Class<*>? = obj.javaClass
		var hop = 0
		while (c != null && hop < 8) {
			try {
				val f = c.getDeclaredField(name)
				// A static field of that name stops the walk, so shared class state is never
				// cleared. A field that rejects null, such as a primitive, throws, and the walk
				// moves on to the superclass.
				if (Modifier.isStatic(f.modifiers)) return
				f.isAccessible = true
				f.set(obj, null)
				return
			} catch (_: Throwable) {}
			c = c.superclass
			hop++
		}
	}
}
