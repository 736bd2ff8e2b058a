/*
 * Shows an Android ProgressBar inside a LinearLayout bound to a native view element, drawn with an
 * animated ring vector drawable. The constructor stores the element and builds the views at once.
 * updateStyle records a colour and a border choice, then updateUI loads the matching drawable,
 * tints it and starts it. After a short delay, updateUI reapplies the stored paused state through
 * updatePaused. destroy drops the view references and passes the instance to
 * UTSAndroid.destroyInstance.
 */
package uts.sdk.modules.DCloudUniLoading

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.graphics.drawable.AnimatedVectorDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.convertToNativeColor
import io.dcloud.uts.setTimeout
import io.dcloud.uts.uniLoading.R

open class NativeLoading(element: UniNativeViewElement) {
    open lateinit var `$element`: UniNativeViewElement
    open var pbContainer: LinearLayout? = null
    open var progressBarView: ProgressBar? = null
    open var newColor: Int = Color.BLACK
    open var customBorder: String = "normal"
    open var mPaused: Boolean = false
    /**
     * This is the resource id of the ring drawable that updateUI last applied. It starts as the
     * normal-width ring.
     */
    open var drawableId: Int = R.drawable.animated_ring_loading_normal_linear
    /**
     * These layout params make the progress bar fill the container in both directions.
     */
    open var layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    open var currentAnimatedVectorDrawable: AnimatedVectorDrawable? = null

    init {
        // The element is assigned before bindView because bindView reads it.
        this.`$element` = element
        bindView()
    }

    open fun bindView() {
        // getAndroidActivity() is force-unwrapped here, so construction throws if the element has
        // no activity.
        this.pbContainer = LinearLayout(this.`$element`.getAndroidActivity()!!)
        this.progressBarView = ProgressBar(this.`$element`.getAndroidActivity()!!)
        this.pbContainer!!.addView(this.progressBarView, this.layoutParams)
        this.`$element`.bindAndroidView(this.pbContainer!!)
    }

    open fun updatePaused(paused: Boolean) {
        if (this.progressBarView != null) {
            // Before updateUI has set a drawable, there is nothing to stop or start. mPaused is
            // then left unchanged.
            if (this.progressBarView!!.indeterminateDrawable == null) return
            // The cast holds for the AnimatedVectorDrawable that updateUI installs.
            val progressDrawable = this.progressBarView!!.indeterminateDrawable!! as Animatable

            if (paused) {
                progressDrawable.stop()
            } else {
                progressDrawable.start()
            }
            this.mPaused = paused
        }
    }

    open fun updateStyle(color: String?, border: String?) {
        // A null colour resets to black instead of keeping the previous colour.
        if (color != null) {
            this.newColor = UTSAndroid.convertToNativeColor(color, Color.BLACK)
        } else {
            this.newColor = Color.BLACK
        }
        // The match ignores case, so "THICK" gives bold. Any other value, including null, gives
        // normal.
        if ("thick".equals(border, true)) {
            this.customBorder = "bold"
        } else {
            this.customBorder = "normal"
        }
        updateUI()
    }

    open fun updateUI() {
        val oldDrawableId = this.drawableId
        var resId = R.drawable.animated_ring_loading_normal_linear
        if ("bold" == this.customBorder) {
            resId = R.drawable.animated_ring_loading_bold_linear
        }
        // These early returns come before drawableId is touched. newColor and customBorder still
        // keep the new style, so a later updateUI can apply it.
        if (this.progressBarView == null) return
        val activity = this.`$element`.getAndroidActivity() ?: return
        val drawable = ContextCompat.getDrawable(activity, resId)
        if (drawable == null) {
            return
        }
        this.drawableId = resId
        this.progressBarView!!.isIndeterminate = true

        // mutate() gives this drawable its own state, so the colour filter does not spread to
        // other users of the same resource. The cast requires the resource to be an
        // AnimatedVectorDrawable.
        this.currentAnimatedVectorDrawable = drawable.mutate() as AnimatedVectorDrawable


        // Give the drawable a size when it has none yet
        val bounds = this.currentAnimatedVectorDrawable!!.bounds
        // If the bar has not been laid out yet, its width and height are 0, so the bounds are set
        // to 0,0,0,0 and stay empty.
        if (bounds == null || bounds.width() < 1 || bounds.height() < 1) {
            this.currentAnimatedVectorDrawable!!.setBounds(
                0,
                0,
                this.progressBarView!!.width,
                this.progressBarView!!.height
            )
        }

        // 应用到 ProgressBar
        this.progressBarView!!.indeterminateDrawable = this.currentAnimatedVectorDrawable

        // 先设置颜色
        this.currentAnimatedVectorDrawable!!.setColorFilter(this.newColor, PorterDuff.Mode.SRC_IN)
        // The animation always starts here. The delayed updatePaused call then stops it again when
        // mPaused is true, so a paused loader runs for about 20 ms.
        this.currentAnimatedVectorDrawable!!.start()
        setTimeout(fun(){
            updatePaused(this.mPaused)
        }, 20)
    }

    open fun destroy(){
        // With progressBarView null, later updatePaused and updateUI calls return without doing
        // anything.
        this.pbContainer = null;
        this.progressBarView = null;
        UTSAndroid.destroyInstance(this)
    }
}
