/*
 * Finds NativeWebView entries held in the static maps of the ProxyModule class, silences their
 * WebView, cuts their references and removes them from those maps, all by reflection. Three entry
 * points each build a predicate and pass it to removeFromProxyMaps: clearForActivity targets a
 * destroyed Activity, clearOrphans targets any entry whose Activity is destroyed or finishing, and
 * unregister targets one given instance. Each entry point calls install first, so later Activity
 * destructions trigger these scans on their own. Every reflective step swallows its failures, so a
 * missing class or field leaves the entries in place.
 */
package uts.sdk.modules.aimcbdNativeWebview

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import io.dcloud.uts.numberEquals

import java.lang.reflect.Modifier

/**
 * 原生 WebView 的内存安全网。
 *
 * 本类在首次使用时（懒加载）向 Android 注册 ActivityLifecycleCallbacks，
 * 在 Activity 销毁时把属于它的 NativeWebView 从 ProxyModule 的静态表中摘除并释放其资源。
 * ProxyModule 内部表通过反射访问。
 */
object AimcbdNativeWebViewLeakHelper {
  private const val NWV_PKG = "uts.sdk.modules.aimcbdNativeWebview"
  /**
   * Loaded by name in removeFromProxyMaps; if it cannot be found, the calling entry point catches
   * the exception and removes nothing.
   */
  private const val PROXY_MODULE = "io.dcloud.uniappxv.json_bridge.uts.ProxyModule"

  /** 是否已注册 Activity 生命周期回调。 */
  @Volatile
  private var installed = false

  /** 通过 ActivityThread.currentApplication() 取得应用 Context，失败返回 null。 */
  private fun appContext(): Context? {
    try {
      // currentApplication is static, so it is invoked with a null receiver; a failure or a
      // non-Context result yields null.
      val o = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
      if (o is Context) return o
    } catch (_: Throwable) { }
    return null
  }

  /**
   * 扫描 ProxyModule 静态表中的 NativeWebView 条目：所属 Activity 已销毁或正在结束的，
   * 释放其 WebView 资源并摘除条目。取不到 Activity 的条目保持不动。
   */
  @JvmStatic
  fun clearOrphans() {
    install()
    try {
      // The predicate releases an entry before it returns true, so the release happens while the
      // entry is still in the map; entries whose Activity cannot be resolved return false and
      // stay.
      removeFromProxyMaps { obj ->
        val target = unwrapProxy(obj) ?: obj
        if (!isNativeWebViewEntry(target)) return@removeFromProxyMaps false
        val dead = isDefinitelyDead(target)
        if (dead) releaseNativeWebView(target)
        dead
      }
    } catch (_: Throwable) { }
  }

  /** 注册 Activity 生命周期回调；幂等，多次调用安全。 */
  @JvmStatic
  fun install() {
    // Fast path without the lock; the field is volatile, so a true written inside the lock is seen
    // here. With no Application available, installed stays false and the next call tries again.
    if (installed) return
    val app = appContext()?.applicationContext as? Application ?: return
    synchronized(this) {
      if (installed) return
      try {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
          override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
          override fun onActivityStarted(activity: Activity) {}
          override fun onActivityResumed(activity: Activity) {}
          override fun onActivityPaused(activity: Activity) {}
          override fun onActivityStopped(activity: Activity) {}
          override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

          // 同步清理一次，再 post 一次，并延迟复扫孤儿条目。
          override fun onActivityDestroyed(activity: Activity) {
            // The synchronous pass runs inside the destroy callback, the posted pass repeats it on
            // the main thread after the callback returns, and the delayed clearOrphans also
            // catches entries of other destroyed or finishing Activities.
            clearForActivity(activity)
            mainHandler.post { clearForActivity(activity) }
            mainHandler.postDelayed({ clearOrphans() }, 600L)
          }
        })
        // Set only after registration succeeds, so a throwing registration lets a later call
        // retry.
        installed = true
      } catch (_: Throwable) { }
    }
  }

  /**
   * 主动释放指定的 NativeWebView，并从 ProxyModule 静态表中摘除指向它的条目。
   */
  @JvmStatic
  fun unregister(instance: Any?) {
    if (instance == null) return
    install()
    try {
      // Release runs before the map scan, so the instance is silenced even if ProxyModule cannot
      // be loaded.
      releaseNativeWebView(instance)
      // Matches an entry whose value, or its unwrapped instance, compares equal to instance under
      // numberEquals; no NativeWebView type check is made here.
      removeFromProxyMaps { obj ->
        numberEquals(obj, instance) || numberEquals(unwrapProxy(obj), instance)
      }
    } catch (_: Throwable) { }
  }

  @JvmStatic
  fun clearForActivity(destroyed: Activity?) {
    if (destroyed == null) return
    install()
    try {
      removeFromProxyMaps { obj ->
        val target = unwrapProxy(obj) ?: obj
        if (!isNativeWebViewEntry(target)) return@removeFromProxyMaps false
        // 属于刚销毁（或其它已销毁/正在结束）Activity 的条目：释放资源并摘除。
        val dead = belongsToDeadActivity(target, destroyed)
        if (dead) releaseNativeWebView(target)
        dead
      }
    } catch (_: Throwable) { }
  }

  /**
   * 标记 destroyed，静默其 WebView（停止加载、替换 client、移除 JS 接口），
   * 并断开对 WebView、根视图和元素等的引用。
   */
  private fun releaseNativeWebView(holder: Any?) {
    if (holder == null) return
    val nwv = unwrapProxy(holder) ?: holder
    // When holder has neither an __instance nor an instance field, nwv and holder are the same
    // object and the second write repeats the first.
    setBooleanField(nwv, "destroyed", true)
    setBooleanField(holder, "destroyed", true)
    // The WebView is read before webView is nulled below, since silenceWebView needs the
    // reference.
    val wv = readField(nwv, "webView") ?: readField(holder, "webView")
    silenceWebView(wv as? WebView)
    nullField(nwv, "listener")
    nullField(nwv, "webView")
    nullField(nwv, "root")
    nullField(nwv, "${'$'}element")
    nullField(nwv, "element")
    nullField(holder, "${'$'}element")
    nullField(holder, "element")
    // With __instance cleared, a later unwrapProxy on this holder falls back to instance or to the
    // holder itself.
    nullField(holder, "__instance")
  }

  private fun silenceWebView(webView: WebView?) {
    if (webView == null) return
    // Each step has its own try, so one failure does not skip the rest; the fresh default clients
    // drop references such as the host held by AimcbdWebViewClient.
    try { webView.stopLoading() } catch (_: Throwable) { }
    try { webView.webViewClient = WebViewClient() } catch (_: Throwable) { }
    try { webView.webChromeClient = WebChromeClient() } catch (_: Throwable) { }
    try { webView.removeJavascriptInterface("AimcbdNativeBridge") } catch (_: Throwable) { }
  }

  /**
   * 遍历 ProxyModule 类中所有静态的 MutableMap 字段，摘除 shouldRemove 判定为真的条目。
   */
  private fun removeFromProxyMaps(shouldRemove: (Any) -> Boolean) {
    val clz = Class.forName(PROXY_MODULE)
    for (map in collectStaticMaps(clz)) {
      val toRemove = ArrayList<Any>()
      // Iterating a copy lets the predicates run while the map is unchanged; keys are removed only
      // after the scan.
      for (e in ArrayList(map.entries)) {
        // Null values are skipped, and a predicate that throws leaves its entry in place.
        val v = e.value ?: continue
        try {
          if (shouldRemove(v)) toRemove.add(e.key)
        } catch (_: Throwable) { }
      }
      for (k in toRemove) {
        // A failed removal is ignored for that key only.
        try { map.remove(k) } catch (_: Throwable) { }
      }
    }
  }

  /** 收集类中所有静态的 kotlin MutableMap 字段。 */
  private fun collectStaticMaps(clz: Class<*>): List<MutableMap<Any, Any>> {
    val result = ArrayList<MutableMap<Any, Any>>()
    for (f in clz.declaredFields) {
      try {
        // Instance fields are skipped because there is no ProxyModule instance to read them from;
        // f.get(null) reads the static value.
        if (!Modifier.isStatic(f.modifiers)) continue
        f.isAccessible = true
        val v = f.get(null)
        @Suppress("UNCHECKED_CAST")
        if (v is MutableMap<*, *>) result.add(v as MutableMap<Any, Any>)
      } catch (_: Throwable) { }
    }
    return result
  }

  /**
   * Posts from the lifecycle callback run on the main thread, whatever thread first touches this
   * object.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  // ===== 访问器（全自包含，无跨模块引用） =====

  /** 代理对象的真实实例在其 __instance/instance 字段；都没有则返回自身。 */
  private fun unwrapProxy(value: Any?): Any? {
    if (value == null) return null
    // For non-null input this never returns null: a null __instance falls through to instance,
    // then to value itself.
    return readField(value, "__instance") ?: readField(value, "instance") ?: value
  }

  /** 内部实例是否为本模块 NativeWebView（或其子类）。 */
  private fun isNativeWebViewEntry(obj: Any): Boolean {
    var c: Class<*>? = obj.javaClass
    while (c != null) {
      val name = c.name
      // Superclasses are checked too; the simple-name test below also accepts classes from any
      // package.
      if (name.startsWith(NWV_PKG) && name.contains("NativeWebView")) return true
      if (c.simpleName.contains("NativeWebView")) return true
      c = c.superclass
    }
    return false
  }

  /** 该内部实例所属 Activity 是刚销毁的那个，或已销毁/正在结束。 */
  private fun belongsToDeadActivity(nwv: Any, destroyed: Activity): Boolean {
    // With no element or no resolvable Activity, the entry is treated as alive.
    val element = readElement(nwv) ?: return false
    val a = activityOf(element) ?: return false
    // Identity with the destroyed Activity counts as dead without consulting its flags.
    if (a === destroyed) return true
    return a.isDestroyed || a.isFinishing
  }

  /**
   * Activity 已确定已销毁的保守判定：走到 Activity 且 `isDestroyed / isFinishing` 为真。
   * 取不到 Activity 时不判定为已销毁。
   */
  private fun isDefinitelyDead(nwv: Any): Boolean {
    val element = readElement(nwv) ?: return false
    val a = activityOf(element) ?: return false
    return a.isDestroyed || a.isFinishing
  }

  private fun readElement(nwv: Any?): Any? {
    if (nwv == null) return null
    // 依次尝试 `$element`、`element`、`mElement` 字段。
    return readField(nwv, "${'$'}element") ?: readField(nwv, "element") ?: readField(nwv, "mElement")
  }

  /** 从组件解析其所属 Activity。 */
  private fun activityOf(root: Any): Activity? {
    // 主手段：调组件公有方法 getAndroidActivity()。
    try {
      // Only public methods, inherited ones included, are searched; a non-Activity result falls
      // through to the next way.
      val m = root.javaClass.methods.firstOrNull { it.name == "getAndroidActivity" && it.parameterTypes.isEmpty() }
      if (m != null) {
        val r = m.invoke(root)
        if (r is Activity) return r
      }
    } catch (_: Throwable) { }
    // 备用：uniPage → page.activity/mActivity/常见方法名
    val uniPage = readField(root, "uniPage")
    // uniPage wins; page is read only when uniPage is null.
    val fromPage = activityFromPage(uniPage ?: readField(root, "page"))
    if (fromPage != null) return fromPage
    // 最后：从 mContext/context 字段解包出 Activity
    val ctx = readField(root, "mContext") ?: readField(root, "context")
    return unwrapActivity(ctx)
  }

  private fun activityFromPage(page: Any?): Activity? {
    if (page == null) return null
    for (f in arrayOf("activity", "mActivity", "getActivity")) {
      try {
        // Names starting with get are invoked as public no-argument methods, and the others are
        // read as fields.
        if (f.startsWith("get")) {
          val m = page.javaClass.methods.firstOrNull { it.name == f && it.parameterTypes.isEmpty() } ?: continue
          val r = m.invoke(page)
          if (r is Activity) return r
        } else {
          val v = readField(page, f)
          if (v is Activity) return v
        }
      } catch (_: Throwable) { }
    }
    // A View page resolves through its own Context before mContext is tried.
    if (page is View) return unwrapActivity(page.context)
    // 最后：page 自带 mContext
    return unwrapActivity(readField(page, "mContext"))
  }

  private fun unwrapActivity(ctx: Any?): Activity? {
    var c = ctx
    var guard = 0
    // At most six levels are followed; a ContextWrapper around an Activity returns on the second
    // pass, while a Context that is neither returns null at once.
    while (c != null && guard < 6) {
      if (c is Activity) return c
      if (c is ContextWrapper) c = (c as ContextWrapper).baseContext else return null
      guard++
    }
    return null
  }

  private fun readField(obj: Any?, name: String): Any? {
    if (obj == null) return null
    var c: Class<*>? = obj.javaClass
    var guard = 0
    // Searches the class and up to seven superclasses; the first class declaring the name wins,
    // static or not, and if reading it throws the search moves up.
    while (c != null && guard < 8) {
      try {
        val f = c.getDeclaredField(name)
        f.isAccessible = true
        return f.get(obj)
      } catch (_: Throwable) { }
      c = c.superclass
      guard++
    }
    return null
  }

  /** 把实例字段置 null，遍历父类找到首个即写；静态字段不动。 */
  private fun nullField(obj: Any?, name: String) {
    if (obj == null) return
    var c: Class<*>? = obj.javaClass
    var guard = 0
    while (c != null && guard < 8) {
      try {
        val f = c.getDeclaredField(name)
        // A static field with this name ends the search without a write, even if a superclass has
        // an instance field of that name.
        if (Modifier.isStatic(f.modifiers)) return
        f.isAccessible = true
        f.set(obj, null)
        return
      } catch (_: Throwable) { }
      c = c.superclass
      guard++
    }
  }

  /** 置 Boolean 标志字段（destroyed），遍历父类找到首个即写。 */
  private fun setBooleanField(obj: Any?, name: String, value: Boolean) {
    if (obj == null) return
    var c: Class<*>? = obj.javaClass
    var guard = 0
    while (c != null && guard < 8) {
      try {
        val f = c.getDeclaredField(name)
        if (Modifier.isStatic(f.modifiers)) return
        f.isAccessible = true
        // The value is unboxed into a primitive boolean field; on a field of another type set
        // throws and the search continues upward.
        f.set(obj, value)
        return
      } catch (_: Throwable) { }
      c = c.superclass
      guard++
    }
  }
}
