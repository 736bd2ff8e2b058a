/*
 * Drives a rich text view whose class is known only at runtime, using the Method and Field handles
 * given to the constructor. Most calls are wrapped in runCatching, so a member the view lacks
 * makes the call do nothing or return false rather than throw. Every listener setter goes through
 * bindListener, which wraps a Kotlin callback in a dynamic proxy of the named listener interface.
 * setImageLoader builds a similar proxy around the loader. instance holds the current options
 * object: it is read from factoryMethod at construction and replaced by updateOptions after a
 * successful attach.
 */
package io.dcloud.uniappxv

import io.dcloud.canvas.ImageLoader
import android.util.Log
import io.dcloud.uniapp.richtext.RichTextImageLoader
import io.dcloud.uniapp.richtext.RichTextImageTarget
import io.dcloud.uniappxv.utils.UniLog
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class RichTextViewBridge(

  val view: android.view.View,

  val viewClass: Class<*>,

  val factoryMethod: Method?,

  val attachMethod: Method?,

  val buildMethod: Method?,

  val parameterGetters: Array<Method>?,

  val legacyLayout: Boolean,

  val cachedField: Field?,

  val booleanField: Field?,

  val setHtmlMethod: Method?,

  val recycleMethod: Method?,

  val pauseMethod: Method?,

) {

  /**
   * Null when factoryMethod is null; updateOptions and setBooleanOption replace it later.
   */
  var instance: Any? = factoryMethod?.let { ReflectionUtils.invokeNoArgMethod(it, view) }

  var released = false



  init {

    // Looks up the overload that takes a primitive boolean, so the call passes true as that type.
    ReflectionUtils.invokeMethod(viewClass, view, "setReleasesNativeEngineOnDetach", Boolean::class.javaPrimitiveType!!, true)

  }



  fun setHtml(html: String) {

    runCatching { setHtmlMethod!!.invoke(view, html) }.onFailure { error ->

      var cause: Throwable = error

      // Failures are logged, not thrown. Unwrapping nested InvocationTargetException makes the log
      // show the view's own exception rather than the reflection wrapper.
      while (cause is InvocationTargetException && cause.targetException != null) {

        cause = cause.targetException!!

      }

      UniLog.e(

        "UniRichText",

        "RichTextView.setHtml failed; check richtext-release.aar native library compatibility",

        cause,

      )

    }

  }



  fun isFlagSet(): Boolean {

    // Returns false when the field is absent, cannot be read, or holds a non-Boolean.
    return booleanField?.let { runCatching { it.get(view) }.getOrNull() as? Boolean } ?: false

  }



  fun invalidate() {

    view.postInvalidateOnAnimation()

  }



  fun setSelectionChangeListener(callback: ((Boolean) -> Unit)?) {

    // A null callback makes bindListener pass a null listener to the setter, which clears the
    // view's listener. A missing or non-Boolean argument is reported as false.
    bindListener("setOnSelectionChangeListener", "io.dcloud.uniapp.richtext.RichTextSelectionChangeListener", callback) { _, args ->

      callback?.invoke(args?.firstOrNull() as? Boolean ?: false)

      // This proxy returns null; the link listener instead returns the callback's Boolean result.
      null

    }

  }



  fun setLinkClickListener(callback: ((String) -> Boolean)?) {

    // A missing URL argument is passed on as an empty string, and the callback's result goes back
    // to the view.
    bindListener("setOnLinkClickListener", "io.dcloud.uniapp.richtext.RichTextViewLinkClickListener", callback) { _, args ->

      callback?.invoke(args?.firstOrNull()?.toString().orEmpty()) ?: false

    }

  }



  fun setImageClickListener(callback: ((String) -> Unit)?) {

    bindListener("setOnImageClickListener", "io.dcloud.uniapp.richtext.RichTextViewImageClickListener", callback) { _, args ->

      callback?.invoke(args?.firstOrNull()?.toString().orEmpty())

      null

    }

  }



  fun setSplitScreenRenderDisabled(disabled: Boolean) {

    // Prefers setDisableSplitScreenRender. If it is absent, the code falls back to
    // setFirstScreenPriorityEnabled with the value inverted, so disabled = true calls it with
    // false. If neither exists, nothing happens.
    val disableMethod = runCatching {

      viewClass.getMethod("setDisableSplitScreenRender", Boolean::class.javaPrimitiveType!!)

    }.getOrNull()

    if (disableMethod != null) {

      runCatching { disableMethod.invoke(view, disabled) }

      return

    }

    val firstScreenMethod = runCatching {

      viewClass.getMethod("setFirstScreenPriorityEnabled", Boolean::class.javaPrimitiveType!!)

    }.getOrNull() ?: return

    runCatching { firstScreenMethod.invoke(view, !disabled) }

  }



  fun destroy() {

    val cleared = runCatching {

      // A single clearHostCallbacksForDestroy call is used when it exists and returns normally.
      // Otherwise each of the five listener setters is called with null.
      viewClass.getMethod("clearHostCallbacksForDestroy").invoke(view)

      true

    }.getOrDefault(false)

    if (!cleared) {

      setHeightChangedListener(null)

      setContentSizeChangedListener(null)

      setImageClickListener(null)

      setLinkClickListener(null)

      setSelectionChangeListener(null)

    }

  }



  fun setHeightChangedListener(callback: ((Int) -> Unit)?) {

    // Non-Int arguments are converted through ReflectionUtils.asInt, and a missing argument gives
    // 0.
    bindListener("setOnHeightChangedListener", "io.dcloud.uniapp.richtext.RichTextViewHeightChangedListener", callback) { _, args ->

      callback?.invoke(args?.firstOrNull()?.let { ReflectionUtils.asInt(it) } ?: 0)

      null

    }

  }



  fun setContentSizeChangedListener(callback: ((Int, Int) -> Unit)?) {

    bindListener("setOnContentSizeChangedListener", "io.dcloud.uniapp.richtext.RichTextViewContentSizeChangedListener", callback) { _, args ->

      val width = args?.getOrNull(0)?.let { ReflectionUtils.asInt(it) } ?: 0

      val height = args?.getOrNull(1)?.let { ReflectionUtils.asInt(it) } ?: 0

      callback?.invoke(width, height)

      null

    }

  }



  /**
   * Returns true only if four steps succeed: the config class loads, it is built as (true,
   * initialTiles, 0, 1), it is set on the view, and the view then reports sparse tiles enabled.
   * Each failure is logged as a warning and returns false.
   */
  fun enableSparseViewport(initialTiles: Int): Boolean {

    val sparseConfigClass = runCatching {

      Class.forName("io.dcloud.uniapp.richtext.RichTextViewportTileConfig")

    }.getOrElse { error ->

      Log.w("UniRichText", "RichText sparse viewport config is unavailable", error)

      // getOrElse is inline, so this return exits enableSparseViewport itself, not just the
      // lambda.
      return false

    }

    val sparseConfig = runCatching {

      sparseConfigClass

        .getConstructor(

          Boolean::class.javaPrimitiveType!!,

          Int::class.javaPrimitiveType!!,

          Int::class.javaPrimitiveType!!,

          Int::class.javaPrimitiveType!!,

        )

        .newInstance(true, initialTiles, 0, 1)

    }.getOrElse { error ->

      Log.w("UniRichText", "Cannot create RichText sparse viewport config", error)

      return false

    }

    val applied = runCatching {

      viewClass.getMethod("setSparseViewportTileConfig", sparseConfigClass).invoke(view, sparseConfig)

      viewClass.getMethod("isSparseViewportTilesEnabled").invoke(view) as? Boolean ?: false

    }.getOrElse { error ->

      Log.w("UniRichText", "Cannot apply RichText sparse viewport config", error)

      false

    }

    return applied

  }



  fun setImageLoader(loader: ImageLoader?) {

    // A null loader leaves loaderProxy null, and passing that to setImageLoader removes the view's
    // loader.
    val loaderProxy = loader?.let { currentLoader ->

      val targetClass = RichTextImageTarget::class.java

      Proxy.newProxyInstance(

        RichTextImageLoader::class.java.classLoader,

        arrayOf(RichTextImageLoader::class.java),

      ) { proxy, method, args ->

        when {

          // These three Object methods are answered here because a proxy returning null for
          // hashCode or equals would fail when unboxed. Equality is by identity.
          method.name == "toString" && method.parameterTypes.isEmpty() -> "UniRichTextImageLoaderProxy"

          method.name == "hashCode" && method.parameterTypes.isEmpty() -> System.identityHashCode(proxy)

          method.name == "equals" && method.parameterTypes.size == 1 && method.parameterTypes[0] == Any::class.java -> proxy === args?.firstOrNull()

          // The URL comes from the first argument and the target from the second. The loader must
          // be a FrescoImageLoader, because every load call casts it.
          method.name == "load" -> {

            val url = args?.getOrNull(0)?.toString().orEmpty()

            val target = args?.getOrNull(1)

            if (target != null) {

              (currentLoader as FrescoImageLoader).loadImage(url, ReflectiveCallback(target, targetClass))

            }

            null

          }

          else -> null

        }

      }

    }

    runCatching {

      viewClass.getMethod("setImageLoader", RichTextImageLoader::class.java).invoke(view, loaderProxy)

    }

  }



  fun bindListener(

    setterName: String,

    listenerClassName: String,

    callback: Function<*>?,

    handler: (Method, Array<Any?>?) -> Any?,

  ) {

    // If the listener interface cannot be loaded, the method returns without calling the setter.
    val listenerClass = runCatching { Class.forName(listenerClassName) }.getOrNull() ?: return

    val listener = callback?.let {

      // Every method other than the three Object methods goes to handler with its raw arguments.
      Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->

        when {

          method.name == "toString" && method.parameterTypes.isEmpty() -> "UniRichTextCallbackProxy(${listenerClass.simpleName})"

          method.name == "hashCode" && method.parameterTypes.isEmpty() -> System.identityHashCode(proxy)

          method.name == "equals" && method.parameterTypes.size == 1 && method.parameterTypes[0] == Any::class.java -> proxy === args?.firstOrNull()

          else -> handler(method, args)

        }

      }

    }

    runCatching { viewClass.getMethod(setterName, listenerClass).invoke(view, listener) }

  }



  fun updateOptions(

    fontFamilies: Array<String>? = null,

    fontSize: Float? = null,

    lineHeight: Float? = null,

    lineHeightIsMultiplier: Boolean? = null,

    defaultTextColor: Long? = null,

    backgroundColor: Long? = null,

    followSystemTheme: Boolean? = null,

    prefersDarkTheme: Boolean? = null,

    algorithmicDarkeningAllowed: Boolean? = null,

  ) {

    // Needs a builder, getters, an attach method and an options object; if any one is missing,
    // nothing changes.
    val builder = buildMethod ?: return

    val getters = parameterGetters ?: return

    val attach = attachMethod ?: return

    val current = instance ?: factoryMethod?.let { ReflectionUtils.invokeNoArgMethod(it, view) } ?: return

    val args = arrayOfNulls<Any>(getters.size)

    for (index in getters.indices) {

      // Copies each current value through its getter in order, so args matches the builder's
      // parameters one to one. Options not passed in keep their current values.
      args[index] = ReflectionUtils.invokeNoArgMethod(getters[index], current)

    }

    // Indexes 1 and 5 are never overridden here. With legacyLayout set, defaultTextColor goes to
    // index 7 instead of 6, and followSystemTheme goes to 22 instead of 21.
    if (fontFamilies != null) args[0] = fontFamilies

    if (fontSize != null) args[2] = fontSize

    if (lineHeight != null) args[3] = lineHeight

    if (lineHeightIsMultiplier != null) args[4] = lineHeightIsMultiplier

    // Argument positions from 6 on move up by one when legacyLayout is set.

    if (defaultTextColor != null) args[if (legacyLayout) 7 else 6] = defaultTextColor

    if (backgroundColor != null) args[if (legacyLayout) 8 else 7] = backgroundColor

    if (followSystemTheme != null) args[if (legacyLayout) 22 else 21] = followSystemTheme

    if (prefersDarkTheme != null) args[if (legacyLayout) 23 else 22] = prefersDarkTheme

    if (algorithmicDarkeningAllowed != null) args[if (legacyLayout) 24 else 23] = algorithmicDarkeningAllowed

    // If the build fails or returns null, instance stays as it was. It is replaced only after
    // attach succeeds.
    runCatching { builder.invoke(current, *args) }

      .getOrNull()

      ?.let { options ->

        runCatching {

          attach.invoke(view, options)

          instance = options

        }

      }

  }



  fun setBooleanOption(name: String, value: Boolean): Boolean {

    val result = runCatching { viewClass.getMethod(name, Boolean::class.javaPrimitiveType!!).invoke(view, value) }

    if (result.isSuccess) {

      // After a successful setter, the options are read again so that a later updateOptions starts
      // from the view's new state. The old instance is kept if there is no factory or it returns
      // null.
      instance = factoryMethod?.let { ReflectionUtils.invokeNoArgMethod(it, view) } ?: instance

    }

    return result.isSuccess

  }



}
