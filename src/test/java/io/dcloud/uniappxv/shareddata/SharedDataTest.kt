/*
 * Exercises shared data created from a class-name string. Each test builds its objects through
 * ExtApiSharedDataNativeFactory, sets fields by key and marks them ready. It then renders or
 * flushes a numbered batch of changes and drains the element, DOM and main loopers before it
 * asserts. createPage binds a page's shared data to the started app's top page, and bodyTexts
 * reads the rendered text values back in tree order. The reactivity tests drive WatcherEffect,
 * renderEffect, EffectScope and UTSReactiveArray directly on vueNativeViewHandler.reactivity, to
 * check which changes run which effects again.
 */
package io.dcloud.uniappxv.shareddata

import android.os.Looper
import io.dcloud.uniapp.extapi.UniActionSheetPageSharedData
import io.dcloud.uniapp.extapi.UniActionSheetPageSharedData_VFor0
import io.dcloud.uniapp.extapi.UniUniModalPageSharedData
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniTextElementImpl
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.vue.reactivity.UTSReactiveArray
import io.dcloud.uniappxv.vue.reactivity.WatcherEffect
import io.dcloud.uniappxv.vue.vapor.EffectScope
import io.dcloud.uniappxv.vue.vueElementHandler
import io.dcloud.uniappxv.vue.vueNativeViewHandler
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The engine's part played as it does it: shared data created by class name, its fields set, rendered and flushed. */
@RunWith(RobolectricTestRunner::class)
class SharedDataTest {
    /**
     * Two rounds over the three loopers let work that a later looper posts to an earlier one,
     * during the same round, run as well. The main looper is advanced by one virtual second, so
     * posts delayed within that span also run.
     */
    private fun idle() {
        repeat(2) {
            shadowOf(ThreadManager.elementThread.looper).idle()
            shadowOf(ThreadManager.domThread.looper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    /**
     * Renderer, style isolation and flattening are fixed. Only the vue id varies: 0 for pages and
     * list items, and 1 for the button component in the built-in page test.
     */
    private fun options(vueId: Int) = UniSharedDataComponentOptions(
        vueId, UniSharedDataComponentRenderer.Page, UniSharedDataComponentStyleIsolation.App, UniSharedDataComponentFlatten.None
    )

    /** The started app's entry page, with a page's shared data of [className] created on it, fields set and ready. */
    private fun createPage(className: String, vararg fields: Pair<String, Any?>): UniSharedDataPage {
        // setup() starts the app, and topPage() is read only after idle() has run the work that
        // the start posted.
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        idle()
        val page = HostEngine.currentApp!!.pageManager.topPage()!!
        // createFromNative answers null for a class name it does not know, so the cast throws
        // instead of handing back a page.
        val data = ExtApiSharedDataNativeFactory.createFromNative(className, page.pageId.toLong(), options(0)) as UniSharedDataPage
        data.nativePtr = 1L
        for ((key, value) in fields) data._setData(key, value)
        // Readiness comes after every given field has its value; the callers then render, flush or
        // read through effects.
        data._setReady()
        return data
    }

    /**
     * Pre-order walk: the element comes first, then each child's whole subtree in order. For
     * example, a view holding the texts "Title" and "Cancel" yields [view, Title text, Cancel
     * text].
     */
    private fun elements(element: UniElement): List<UniElement> = listOf(element) + element.children.flatMap { elements(it) }

    private fun bodyElements(data: UniSharedDataPage) = elements(data._page.getBodyElement() as UniElement)

    /**
     * Only text elements count, and empty "value" strings are dropped, so the assertions list just
     * the visible words in document order.
     */
    private fun bodyTexts(data: UniSharedDataPage) =
        bodyElements(data).filterIsInstance<UniTextElementImpl>().map { it.getAnyAttribute("value").toString() }.filter { it.isNotEmpty() }

    @Test
    fun anEffectRunsAgainOnlyForTheFieldsItRead() {
        val modal = createPage("UniUniModalPageSharedData", "b" to "Title", "k" to "Cancel") as UniUniModalPageSharedData
        val reactivity = vueNativeViewHandler.reactivity
        val titles = mutableListOf<String>()
        // renderEffect runs its function once at creation, which is why titles already holds
        // "Title" before any change.
        vueNativeViewHandler.renderEffect({ titles.add(modal.get_b(reactivity)) })
        val watched = mutableListOf<Pair<Any?, Any?>>()
        val watcher = WatcherEffect(reactivity, { modal.get_b(reactivity) }, { value: Any?, old: Any?, _: Any? -> watched.add(value to old) })
        // run() takes the getter's first value without calling the callback; watched stays empty
        // until the value read changes.
        watcher.run()

        // Only "k" changes in batch 1. The effect and the watcher read nothing but get_b, so
        // neither runs, and titles stays at one entry.
        modal._setData("k", "Close")
        modal._flushJobsAsync(1L)
        idle()
        assertEquals(listOf("Title"), titles)

        // Changing "b" in batch 2 runs the render effect again and calls the watcher once, with
        // "New title" as the new value and "Title" as the old one.
        modal._setData("b", "New title")
        modal._flushJobsAsync(2L)
        idle()
        assertEquals(listOf("Title", "New title"), titles)
        assertEquals(listOf<Pair<Any?, Any?>>("New title" to "Title"), watched)
    }

    @Test
    fun aReactiveArrayReadsAndWritesItsRawArrayAndTriggersItsWatchers() {
        val reactivity = vueNativeViewHandler.reactivity
        val items = UTSReactiveArray(_uA("tea", "milk"), reactivity = reactivity)
        val seen = mutableListOf<Any?>()
        // This watcher watches the array itself, so the callback runs on push and again on the
        // index write. seen gets "tea,milk,juice" and then "coffee,milk,juice".
        WatcherEffect(reactivity, items, { value: Any?, _: Any?, _: Any? -> seen.add((value as UTSReactiveArray<*>).join(",")) }).run()

        assertEquals(3, items.push("juice"))
        items[0] = "coffee"
        assertEquals(listOf("tea,milk,juice", "coffee,milk,juice"), seen)
        val order = mutableListOf<Any?>()
        // This watcher watches the joined string: reverse gives "juice,milk,coffee", and sort then
        // gives "coffee,juice,milk", one callback for each call.
        WatcherEffect(reactivity, { items.join(",") }, { value: Any?, _: Any?, _: Any? -> order.add(value) }).run()
        items.reverse()
        items.sort()
        assertEquals(listOf<Any?>("juice,milk,coffee", "coffee,juice,milk"), order)
        // The clone made here refuses writes: push answers the unchanged length 3, and neither
        // push nor reverse on it changes items.
        val readonly = items.__v_clone(true, false, false) as UTSReactiveArray<String>
        assertEquals(3, readonly.push("water"))
        assertEquals(3, items.size)
        readonly.reverse()
        assertEquals("coffee,juice,milk", items.join(","))
    }

    @Test
    fun aWatchedValueTurningNullReachesTheCallback() {
        val reactivity = vueNativeViewHandler.reactivity
        val items = UTSReactiveArray(_uA<String?>("tea"), reactivity = reactivity)
        val watched = mutableListOf<Pair<Any?, Any?>>()
        // Setting the watched slot to null still counts as a change: the callback gets null as the
        // new value and "tea" as the old one.
        WatcherEffect(reactivity, { items[0] }, { value: Any?, old: Any?, _: Any? -> watched.add(value to old) }).run()
        items[0] = null
        assertEquals(listOf<Pair<Any?, Any?>>(null to "tea"), watched)
    }

    @Test
    fun aStoppedEffectOrScopeNoLongerRuns() {
        val modal = createPage("UniUniModalPageSharedData", "b" to "Title") as UniUniModalPageSharedData
        val handler = vueNativeViewHandler
        var effectRuns = 0
        var scopedRuns = 0
        // effectRuns counts every getter run; the single run() makes it 1 before anything is
        // stopped.
        val watcher = WatcherEffect(handler.reactivity, { effectRuns++; modal.get_b(handler.reactivity) }, { _: Any?, _: Any?, _: Any? -> })
        watcher.run()
        val scope = EffectScope(handler)
        scope.initialize(true)
        // The render effect is created inside scope.run, so it belongs to the scope, and
        // scope.stop() ends it as well.
        scope.run { handler.renderEffect({ scopedRuns++; modal.get_b(handler.reactivity) }) }

        // Both are stopped before "b" changes, so the flush of batch 1 runs neither: each count
        // stays at the 1 from its first run.
        watcher.stop()
        scope.stop()
        modal._setData("b", "New title")
        modal._flushJobsAsync(1L)
        idle()
        assertEquals(1, effectRuns)
        assertEquals(1, scopedRuns)
    }

    @Test
    fun aBuiltInPageAndComponentRenderTheirFieldsAndUpdateThem() {
        val modal = createPage("UniUniModalPageSharedData", "a" to true, "b" to "Title", "h" to true, "k" to "Cancel", "s" to "OK")
        // The button is created with the modal as its parent and vue id 1. It is then set on the
        // modal as "d", so it is rendered inside the page.
        val button = ExtApiSharedDataNativeFactory.createFromNative("UniButtonComponentSharedData", modal, options(1))!!
        button._setData("a", true)
        button._setReady()
        modal._setData("c", true)
        modal._setData("d", button)
        // The first render uses batch id 1; later changes go through _flushJobsAsync with rising
        // ids.
        modal._renderAsync(1L)
        idle()
        assertEquals(listOf("Title", "Cancel", "OK"), bodyTexts(modal))
        val buttons = { bodyElements(modal).filter { it.tagName == "button" } }
        // While the button's "a" is true, its element is not a UniTextElementImpl; after "a"
        // becomes false and the page flushes, it is one.
        assertEquals(listOf(false), buttons().map { it is UniTextElementImpl })

        modal._setData("b", "Delete?")
        // The button's own change is carried by the page's flush; the button itself is never
        // flushed.
        button._setData("a", false)
        modal._flushJobsAsync(2L)
        idle()
        assertEquals(listOf("Delete?", "Cancel", "OK"), bodyTexts(modal))
        assertEquals(listOf(true), buttons().map { it is UniTextElementImpl })
    }

    @Test
    fun aKeyedForMountsReordersAndRemovesItems() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        idle()
        val page = HostEngine.currentApp!!.pageManager.topPage()!!
        val sheet = ExtApiSharedDataNativeFactory.createFromNative("UniActionSheetPageSharedData", page.pageId.toLong(), options(0)) as UniActionSheetPageSharedData
        sheet.nativePtr = 1L
        // Each of the three items gets its text as both "a" and "e", and is ready before it goes
        // into the list.
        val items = listOf("one", "two", "three").map { text ->
            (ExtApiSharedDataNativeFactory.createFromNative("UniActionSheetPageSharedData_VFor0", sheet, options(0)) as UniActionSheetPageSharedData_VFor0).also {
                it._setData("a", text)
                it._setData("e", text)
                it._setReady()
            }
        }
        // The list holds the item objects directly and is ready before it is set on the sheet as
        // "g".
        val list = UniSharedDataVFor<UniActionSheetPageSharedData_VFor0>(sheet)
        list.data = items.toTypedArray()
        list._setReady()
        sheet._setData("g", list)
        sheet._setData("r", "Cancel")
        sheet._setReady()
        sheet._renderAsync(1L)
        idle()
        assertEquals(listOf("one", "two", "three", "Cancel"), bodyTexts(sheet))

        // The new array drops "two" and moves "three" in front of "one". setDirty(FULL) is made
        // before the flush that renders it, and the expected texts follow the new order.
        list.data = arrayOf(items[2], items[0])
        list.setDirty(UniSharedDataVForDirty.FULL)
        sheet._flushJobsAsync(2L)
        idle()
        assertEquals(listOf("three", "one", "Cancel"), bodyTexts(sheet))
    }

    @Test
    fun anUnknownClassNameIsNoSharedData() {
        // An unknown class name yields null rather than an exception.
        assertNull(ExtApiSharedDataNativeFactory.createFromNative("UniNoSuchComponentSharedData", 0L, options(0)))
    }
}
