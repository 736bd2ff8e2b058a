/*
 * Starts the app, takes the current app's top page, creates a view element on it and looks it up
 * with getElementById. The lookup follows the element's current id: after a rename the old id
 * finds nothing.
 */
package uts.sdk.modules.DCloudUniGetElementById

import android.os.Looper
import io.dcloud.uniapp.extapi.getElementById
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniAppActivity
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GetElementByIdTest {
    @Test
    fun findsAnElementOfTheCurrentPageByItsId() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val page = HostEngine.currentApp!!.pageManager.topPage()!!
        // The element is never appended to the body, yet the lookup still finds it.
        val box = page.createViewElement(false)
        box.id = "box"
        assertSame(box, getElementById("box"))
        box.id = "renamed"
        assertNull(getElementById("box"))
    }
}
