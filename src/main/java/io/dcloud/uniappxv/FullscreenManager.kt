/*
 * Moves an element's Android view out of its parent and into a black RelativeLayout laid over the
 * page window's content root, and undoes that on exit. While fullscreen is on, it also sets
 * FLAG_FULLSCREEN, hides navigation and forces a screen orientation. requestFullscreen and
 * exitFullscreen check the element, activity and content root, and report any failure through the
 * options' fail and complete callbacks. requestFullscreen also dispatches a fullscreenerror event
 * on failure. Both then run the view changes in companion functions on the UI thread. The
 * manager's fields carry the saved parent, layout params, orientations, UI flags, styles and
 * listeners from enter to exit, and restoreFromFullscreen clears them. A content root with more
 * than one child is treated as already holding a fullscreen layout.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import io.dcloud.uniappxv.runtime.ExitFullscreenOptions
import io.dcloud.uniappxv.runtime.FullscreenError
import io.dcloud.uniappxv.runtime.RequestFullscreenOptions
import io.dcloud.uniappxv.runtime.UniCSSPropertyID
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniViewElementImpl
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.utsMapOf
import kotlin.to

internal class FullscreenManager {
  // Parent the view is put back into on exit; set only by enterFullscreen.
  private var originalParent: ViewGroup? = null
  // Saved in requestFullscreen and used twice: to add the view to the fullscreen layout and to
  // re-add it to originalParent.
  private var originalLayoutParams: ViewGroup.LayoutParams? = null
  // Activity requestedOrientation before enter changed it; while null, exit leaves the activity
  // orientation untouched.
  private var originalOrientation: Int? = null
  // Window screenOrientation saved on every enter and written back on exit.
  private var originalScreenOrientation: Int? = null
  // Saved only when enter overrode the content root's system UI visibility.
  private var originalSystemUiVisibility: Int? = null
  // Non-null only when enter added FLAG_FULLSCREEN itself, so exit clears the flag only in that
  // case and keeps a flag the window already had.
  private var addedFullscreenFlag: Int? = null
  // Width and height styles from before the px sizes were applied; on exit they fill savedStyles
  // when absent, with an empty string if null.
  private var originalWidthStyle: String? = null
  private var originalHeightStyle: String? = null
  // Created only for orientation "auto"; disabled and dropped on exit.
  private var orientationListener: OrientationStyleListener? = null
  // Content root used on enter; exitFullscreen prefers it over looking the root up again.
  private var contentParent: ViewGroup? = null
  private var fullscreenLayout: RelativeLayout? = null
  private var window: Window? = null
  // Kept with fullscreenLayout so exit can detach it.
  private var layoutChangeListener: View.OnLayoutChangeListener? = null
  // Every lookup casts the result to String, so each code passed to FullscreenError must be a key
  // here.
  private val errorMessages = utsMapOf(
    106600 to "Page already contains a fullscreen element",
    106601 to "Element is not allowed to use the fullscreen feature",
    106602 to "Page does not contain a fullscreen element",
    106603 to "Page is not ready or page is destroyed",
    106604 to "Element is not ready or element is destroyed",
  )

  // Styles keyed by UniCSSPropertyID to re-apply on exit: transform is added on enter, width and
  // height on exit, and the map is cleared afterwards.
  private val savedStyles = utsMapOf<Int, Any?>()

  // The checks run in this order: native view, Android view, activity, window content root, child
  // count of the root, and the view's parent. Each failure dispatches fullscreenerror and calls
  // fail, then complete, with the same error. A missing view gives 106604, a missing activity or
  // root gives 106603, and an extra root child gives 106600.
  fun requestFullscreen(options: RequestFullscreenOptions?, impl: UniViewElementImpl) {
    val errorCode = 106604
    val selfImpl = impl
    
    if (impl.nativeView == null) {
      impl.dispatchEvent(UniEvent("fullscreenerror"))
      val errorMessage = errorMessages.get(errorCode) as String
      val crErr = FullscreenError(errorCode, errorMessage)
      options?.fail?.invoke(crErr)
      options?.complete?.invoke(crErr)
      return
    } 
    
    val nativeView = impl.nativeView?.getAndroidView()
    if (nativeView == null) {
      impl.dispatchEvent(UniEvent("fullscreenerror"))
      val errorMessage = errorMessages.get(errorCode) as String
      val crErr = FullscreenError(errorCode, errorMessage)
      options?.fail?.invoke(crErr)
      options?.complete?.invoke(crErr)
      return
    } 
    
    val activity = impl.getAndroidActivity()
    if (activity == null) {
      impl.dispatchEvent(UniEvent("fullscreenerror"))
      val actErrorCode = 106603
      val errorMessage = errorMessages.get(actErrorCode) as String
      val crErr = FullscreenError(actErrorCode, errorMessage)
      options?.fail?.invoke(crErr)
      options?.complete?.invoke(crErr)
      return
    } 
    
    val page = impl.uniPage
    // Only UniPageImpl2 pages yield a window. A dialog page uses its dialog's window and other
    // pages use the activity's window; any other page type ends in the 106603 error below.
    val window = if (page is UniPageImpl2) {
      if (page is PageDialog) {
        page.dialog?.window
      } else {
        page.activity?.window
      }
    } else {
      null
    }
    
    val contentParent = window?.findViewById<ViewGroup>(android.R.id.content)
    if (contentParent == null) {
      impl.dispatchEvent(UniEvent("fullscreenerror"))
      val actErrorCode = 106603
      val errorMessage = errorMessages.get(actErrorCode) as String
      val crErr = FullscreenError(actErrorCode, errorMessage)
      options?.fail?.invoke(crErr)
      options?.complete?.invoke(crErr)
      return
    } 
    
    // Cannot fail here, since contentParent was found through window.
    val activityWindow = checkNotNull(window)
    val maxChildCount = 1
    // The root normally holds one child; enterFullscreen adds its layout as a second, so two or
    // more children mean a fullscreen element already exists.
    if (contentParent.childCount > maxChildCount) {
      impl.dispatchEvent(UniEvent("fullscreenerror"))
      val actErrorCode = 106600
      val errorMessage = errorMessages.get(actErrorCode) as String
      val crErr = FullscreenError(actErrorCode, errorMessage)
      options?.fail?.invoke(crErr)
      options?.complete?.invoke(crErr)
      return
    } 
    
    // 保存原始布局参数，退出全屏时恢复
    originalLayoutParams = nativeView.layoutParams
    
    val parent = nativeView.parent
    // The view has to be detached from a ViewGroup parent before it can be moved into the
    // fullscreen layout.
    if (parent !is ViewGroup) {
      impl.dispatchEvent(UniEvent("fullscreenerror"))
      val errorMessage = errorMessages.get(errorCode) as String
      val crErr = FullscreenError(errorCode, errorMessage)
      options?.fail?.invoke(crErr)
      options?.complete?.invoke(crErr)
      return
    } 

    // 视图切换需在 UI 线程中执行
    if (ThreadManager.isUIThread()) {
      enterFullscreen(this, parent, contentParent, activityWindow, nativeView, options, impl, activity)
    } else {
      val parentFinal = parent
      val contentParentFinal = contentParent
      val windowFinal = activityWindow
      val nativeViewFinal = nativeView
      // When called off the UI thread, the switch is posted, so this method returns before
      // success, complete and fullscreenchange fire.
      ThreadManager.runOnUI {
        enterFullscreenOnUi(this, parentFinal, contentParentFinal, windowFinal, nativeViewFinal, options, selfImpl, activity)
      }
    }
  }

  // Uses the saved contentParent, or finds the root through the page window just as
  // requestFullscreen does. A missing activity or root gives 106603.
  fun exitFullscreen(options: ExitFullscreenOptions?, element: UniElementImpl) {
    val errorCode = 106603
    
    val activity = element.getAndroidActivity()
    if (activity == null) {
      options?.fail?.invoke(FullscreenError(errorCode, errorMessages[errorCode] as String))
      options?.complete?.invoke(FullscreenError(errorCode, errorMessages[errorCode] as String))
      return
    } 
    
    val root = contentParent ?: run {
      val page = element.uniPage
      val window = if (page is UniPageImpl2) {
        if (page is PageDialog) {
          page.dialog?.window
        } else {
          page.activity?.window
        }
      } else {
        null
      }
      window?.findViewById<ViewGroup>(android.R.id.content)
    }
    
    if (root == null) {
      options?.fail?.invoke(FullscreenError(errorCode, errorMessages[errorCode] as String))
      options?.complete?.invoke(FullscreenError(errorCode, errorMessages[errorCode] as String))
      return
    } 
    
    val rootFinal = root
    // With one child or fewer, no fullscreen layout can be present, so the call fails with 106602
    // and no view is touched.
    if (rootFinal.childCount > 1) {
      if (ThreadManager.isUIThread()) {
        restoreFromFullscreen(rootFinal, this, element, options, activity)
      } else {
        ThreadManager.runOnUI {
          restoreFromFullscreenOnUi(rootFinal, this, element, options, activity)
        }
      }
    } else {
      val noElementCode = 106602
      options?.fail?.invoke(FullscreenError(noElementCode, errorMessages[noElementCode] as String))
      options?.complete?.invoke(FullscreenError(noElementCode, errorMessages[noElementCode] as String))
    }
  }

  companion object {
    private fun enterFullscreen(fullscreen: FullscreenManager, parent: ViewGroup, contentParent: ViewGroup, window: Window, nativeView: View, options: RequestFullscreenOptions?, impl: UniElementImpl, activity: Activity) {
      fullscreen.originalParent = parent
      fullscreen.contentParent = contentParent
      fullscreen.window = window
      // Must come before fullscreenLayout.addView, because Android throws IllegalStateException
      // when adding a view that still has a parent.
      parent.removeView(nativeView)

      // Sets the flag only when it is absent and records that in addedFullscreenFlag.
      if (window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0) {
        fullscreen.addedFullscreenFlag = 1
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      }

      // Hides navigation with immersive sticky mode unless navigationUI is "show" or the root is
      // already exactly HIDE_NAVIGATION; the old value is kept for exit.
      if (contentParent.systemUiVisibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION &&
          (options?.navigationUI == null || options?.navigationUI != "show")) {
        fullscreen.originalSystemUiVisibility = contentParent.systemUiVisibility
        @Suppress("DEPRECATION")
        contentParent.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or 
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      }

      // Read before the width and height styles are overwritten below.
      fullscreen.originalWidthStyle = impl.getStyleString(UniCSSPropertyID.Width)
      fullscreen.originalHeightStyle = impl.getStyleString(UniCSSPropertyID.Height)

      // Content root size in pixels, used as the element's target size; its shape decides
      // isPortrait.
      var width = contentParent.width.toFloat()
      var height = contentParent.height.toFloat()
      val isPortrait = width < height

      val requestedOrientation = options?.orientation
      val currentActivityOrientation = activity.requestedOrientation
      fullscreen.originalScreenOrientation = window.attributes.screenOrientation

      // Skips the change when the saved originalOrientation already equals the constant the
      // requested mode maps to. Otherwise the current activity orientation is saved and replaced.
      if (requestedOrientation == "auto" && fullscreen.originalOrientation == ActivityInfo.SCREEN_ORIENTATION_USER ||
          requestedOrientation == "landscape" && fullscreen.originalOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
          requestedOrientation == "portrait" && fullscreen.originalOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
        // Orientation already matches, no need to change
      } else {
        fullscreen.originalOrientation = currentActivityOrientation
        // Maps the mode to an ActivityInfo constant and swaps width and height when the target
        // shape differs from the current one. For example, a 1080x2340 root with "landscape"
        // becomes width 2340 and height 1080. "auto" keeps the sizes, and null or unknown modes
        // fall back to portrait.
        val newOrientation = when (requestedOrientation) {
          "portrait" -> {
            if (!isPortrait) {
              width = contentParent.height.toFloat()
              height = contentParent.width.toFloat()
            }
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          }
          "landscape" -> {
            if (isPortrait) {
              width = contentParent.height.toFloat()
              height = contentParent.width.toFloat()
            }
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
          }
          "landscape-secondary" -> {
            if (isPortrait) {
              width = contentParent.height.toFloat()
              height = contentParent.width.toFloat()
            }
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
          }
          "landscape-primary" -> {
            if (isPortrait) {
              width = contentParent.height.toFloat()
              height = contentParent.width.toFloat()
            }
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
          }
          "auto" -> ActivityInfo.SCREEN_ORIENTATION_USER
          else -> {
            if (!isPortrait) {
              width = contentParent.height.toFloat()
              height = contentParent.width.toFloat()
            }
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          }
        }

        // Applied to both the activity and the window; window.attributes is assigned again because
        // changing the returned object alone does not update the window.
        activity.requestedOrientation = newOrientation
        val attrs = window.attributes
        attrs.screenOrientation = newOrientation
        window.attributes = attrs
      }

      // An existing transform is saved and reset, so the element fills the layout unscaled and
      // unrotated; exit restores it through savedStyles.
      if (impl.style.get("transform") != null) {
        fullscreen.savedStyles.put(UniCSSPropertyID.Transform, impl.style.get("transform"))
        impl.applyStyleProperty(UniCSSPropertyID.Transform, "scale(1) translate(0, 0) rotate(0deg)")
      }

      val fullscreenLayout = RelativeLayout(contentParent.context)
      fullscreen.fullscreenLayout = fullscreenLayout
      // restoreFromFullscreen finds the layout among the root's children by this tag.
      nativeView.setTag("UNI_FULL_SCREEN_TAG")
      fullscreenLayout.setTag("UNI_FULL_SCREEN_TAG")

      // The pixel size goes through ValueHelper.value2dip and is written as the element's width
      // and height styles.
      impl.applyStyleProperty(UniCSSPropertyID.Width, ValueHelper.value2dip(width).toString() + "px")
      impl.applyStyleProperty(UniCSSPropertyID.Height, ValueHelper.value2dip(height).toString() + "px")
      fullscreenLayout.setBackgroundColor(0xff000000.toInt())
      fullscreenLayout.addView(nativeView, fullscreen.originalLayoutParams)

      // Keeps the element's size in step with the layout, for example after a rotation.
      val listener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom -> 
        onFullscreenLayoutChanged(impl, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
      }
      fullscreen.layoutChangeListener = listener
      fullscreenLayout.addOnLayoutChangeListener(listener)

      // Added last and matching the parent, so it covers the page. This also raises the root's
      // child count above one, which both public methods check.
      contentParent.addView(fullscreenLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      nativeView.bringToFront()

      // Any earlier listener is disabled first; a new one is created only for "auto".
      fullscreen.orientationListener?.disable()
      if (options?.orientation == "auto") {
        fullscreen.orientationListener = OrientationStyleListener(activity, fullscreenLayout, impl)
      }
      fullscreen.orientationListener?.enable()

      // The page records the fullscreen element and syncs its shell orientation before the event
      // and the callbacks fire.
      val page = impl.uniPage
      if (page is UniPageImpl2) {
        page.fullscreenElement = impl
        page.syncShellOrientation(true)
      }

      impl.dispatchEvent(UniEvent("fullscreenchange"))
      options?.success?.invoke()
      options?.complete?.invoke(null)
    }

    private fun enterFullscreenOnUi(fullscreen: FullscreenManager, parent: ViewGroup, contentParent: ViewGroup, window: Window, nativeView: View, options: RequestFullscreenOptions?, impl: UniElementImpl, activity: Activity) {
      enterFullscreen(fullscreen, parent, contentParent, window, nativeView, options, impl, activity)
    }

    // 全屏容器尺寸变化时同步元素宽高
    private fun onFullscreenLayoutChanged(impl: UniElementImpl, view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
      // Acts only when the size really changed and both sides are positive. For example, a change
      // from 1080x2340 to 2340x1080 re-applies both styles, while a zero-sized pass is ignored.
      if (view.width != oldRight - oldLeft || view.height != oldBottom - oldTop) {
        if (view.width > 0 && view.height > 0) {
          impl.applyStyleProperty(UniCSSPropertyID.Width, ValueHelper.value2dip(view.width.toFloat()).toString() + "px")
          impl.applyStyleProperty(UniCSSPropertyID.Height, ValueHelper.value2dip(view.height.toFloat()).toString() + "px")
        }
      }
    }

    /**
     * Undoes only the first child tagged UNI_FULL_SCREEN_TAG and then returns; if no child has the
     * tag, it fails with 106602.
     */
    private fun restoreFromFullscreen(rootParent: ViewGroup, fullscreen: FullscreenManager, impl: UniElementImpl, options: ExitFullscreenOptions?, activity: Activity) {
      val errorCode = 106602

      for (i in 0..<rootParent.childCount) {
        val child = rootParent.getChildAt(i)
        if (child.tag != "UNI_FULL_SCREEN_TAG") continue

        val fullscreenLayout = child as ViewGroup
        // The element view is the layout's first child, as enterFullscreen added it.
        val nativeView = fullscreenLayout.getChildAt(0)
        // Taken out of the layout before being re-added to originalParent, since a view can have
        // only one parent.
        fullscreenLayout.removeView(nativeView)
        nativeView.setTag(null)
        rootParent.removeView(child)
        fullscreen.originalParent?.addView(nativeView, fullscreen.originalLayoutParams)

        // Each saved value is restored only when non-null, that is, only when enter changed it.
        fullscreen.originalOrientation?.let { activity.requestedOrientation = it }

        fullscreen.originalScreenOrientation?.let { orientation ->
          fullscreen.window?.let { window ->
            val attrs = window.attributes
            attrs?.screenOrientation = orientation
            window.attributes = attrs
          }
        }

        fullscreen.originalSystemUiVisibility?.let { rootParent.systemUiVisibility = it }

        if (fullscreen.addedFullscreenFlag != null) {
          fullscreen.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // Width and height are added only when absent, so they fall back to the styles from before
        // fullscreen, or to an empty string.
        if (!fullscreen.savedStyles.containsKey(UniCSSPropertyID.Width)) {
          fullscreen.savedStyles.put(UniCSSPropertyID.Width, fullscreen.originalWidthStyle ?: "")
        }
        if (!fullscreen.savedStyles.containsKey(UniCSSPropertyID.Height)) {
          fullscreen.savedStyles.put(UniCSSPropertyID.Height, fullscreen.originalHeightStyle ?: "")
        }

        // Re-applies every saved style, including the transform saved on enter.
        for (entry in fullscreen.savedStyles.entries) {
          impl.applyStyleProperty(entry.key.toInt(), entry.value)
        }
        fullscreen.savedStyles.clear()

        // Clear all saved state
        fullscreen.originalOrientation = null
        fullscreen.originalScreenOrientation = null
        fullscreen.originalSystemUiVisibility = null
        fullscreen.addedFullscreenFlag = null
        fullscreen.originalParent = null
        fullscreen.originalLayoutParams = null
        fullscreen.originalWidthStyle = null
        fullscreen.originalHeightStyle = null
        fullscreen.contentParent = null
        fullscreen.window = null
        
        // 移除布局监听器
        val listener = fullscreen.layoutChangeListener
        if (listener != null) {
          fullscreen.fullscreenLayout?.removeOnLayoutChangeListener(listener)
        }
        fullscreen.layoutChangeListener = null
        fullscreen.fullscreenLayout = null

        // Clears the page's fullscreen element and syncs the shell orientation back.
        val page = impl.uniPage
        if (page is UniPageImpl2) {
          page.fullscreenElement = null
          page.syncShellOrientation(false)
        }

        fullscreen.orientationListener?.disable()
        fullscreen.orientationListener = null
        // On exit the callbacks fire before fullscreenchange, whereas enter dispatches the event
        // first.
        options?.success?.invoke()
        options?.complete?.invoke(null)
        
        impl.dispatchEvent(UniEvent("fullscreenchange"))
        fullscreenLayout.setTag(null)
        return
      }

      options?.fail?.invoke(FullscreenError(errorCode, fullscreen.errorMessages[errorCode] as String))
      options?.complete?.invoke(FullscreenError(errorCode, fullscreen.errorMessages[errorCode] as String))
    }

    private fun restoreFromFullscreenOnUi(root: ViewGroup, fullscreen: FullscreenManager, impl: UniElementImpl, options: ExitFullscreenOptions?, activity: Activity) {
      restoreFromFullscreen(root, fullscreen, impl, options, activity)
    }
  }
}
