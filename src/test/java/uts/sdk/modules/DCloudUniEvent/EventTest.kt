/*
 * Registers listeners for one event with $on, $once and $off, then emits twice and checks which
 * listeners ran and in what order. Listeners run in the order they were added, the $once listener
 * runs only on the first emit, and a listener removed before any emit never runs.
 */
package uts.sdk.modules.DCloudUniEvent

import android.os.Looper
import io.dcloud.uniapp.extapi.`$emit`
import io.dcloud.uniapp.extapi.`$off`
import io.dcloud.uniapp.extapi.`$on`
import io.dcloud.uniapp.extapi.`$once`
import io.dcloud.uniappxv.UniAppActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** uni.$on/$once/$off/$emit from app code, on the started app's event bus. */
@RunWith(RobolectricTestRunner::class)
class EventTest {
    @Test
    fun onceListenersRunOnceAndRemovedOnesNotAtAll() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val heard = mutableListOf<String>()
        `$on`("login", { user: Any? -> heard.add("on:$user") })
        `$once`("login", { user: Any? -> heard.add("once:$user") })
        val removed = `$on`("login", { user: Any? -> heard.add("off:$user") })
        // The value $on returned is what $off takes, so only that one listener of "login" goes.
        `$off`("login", removed)
        `$on`("other", { _: Any? -> heard.add("other") })

        `$emit`("login", "ann")
        `$emit`("login", "bob")
        assertEquals(listOf("on:ann", "once:ann", "on:bob"), heard)

        // A null listener clears every listener of the event, so the third emit adds nothing and
        // the count stays at 3.
        `$off`("login", null)
        `$emit`("login", "cid")
        assertEquals(3, heard.size)
    }
}
