/*
 * Makes a loading element on a bare engine page, resolves its native loading object through the
 * bridge and sets a colour and a border. It then checks the view tree and the drawable: the
 * progress bar sits in the container, which is the element's Android view, and its indeterminate
 * drawable is the animated ring, tinted with SRC_IN.
 */
package uts.sdk.modules.DCloudUniLoading

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import io.dcloud.uniappxv.Engine
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.uniLoading.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The `loading` element and its native ring as the loading component's JavaScript makes them (`_uni-loading`). */
@RunWith(RobolectricTestRunner::class)
class LoadingTest {
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-loading", methodId, arrayOf(*args))

    @Test
    fun aLoadingElementShowsItsRingInTheGivenColourAndBorder() {
        val page = Engine.start()
        val element = page.createCustomNativeElement("loading", false) as UniLoadingElement
        Engine.render(page, element)
        page.getBodyElement().appendChild(element)
        val loading = UTSBridge.getJavaScriptClassInstance(call(2, element) as Int) as NativeLoading
        call(21, loading, "#ff0000", "thick")
        // Idling lets the colour and border calls take effect before the views are read.
        Engine.idle()

        val bar = loading.progressBarView!!
        assertSame(loading.pbContainer, bar.parent)
        assertSame(loading.pbContainer, element.getAndroidView<View>())
        val ring = loading.currentAnimatedVectorDrawable!!
        assertSame(ring, bar.indeterminateDrawable)
        // The border given as "thick" is stored as "bold", and the bold ring drawable is chosen
        // from it, as method 9 answers.
        assertEquals("bold", loading.customBorder)
        assertEquals(R.drawable.animated_ring_loading_bold_linear, call(9, loading))
        // PorterDuffColorFilter compares by colour and mode, so this checks red with SRC_IN, not
        // object identity.
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), ring.colorFilter)
    }
}
