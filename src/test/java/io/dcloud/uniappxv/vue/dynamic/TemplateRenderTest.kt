/*
 * Renders a page from a compiled template bundle. pageBundle builds the bytes with BundleWriter,
 * and start installs them as resource update 1.0.1, next to a copied manifest and empty scripts,
 * before starting the activity. The test then drives everything through UniSharedDataRegistry by
 * numeric ids: it registers page, item and list data, sets fields by field id, renders and
 * flushes, and reads the body's texts in tree order. A second test checks that
 * createTemplateRenderBundle refuses a wrong magic or schema version.
 */
package io.dcloud.uniappxv.vue.dynamic

import android.os.Looper
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uniappxv.runtime.UniAppResourceUpdateManager
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniTextElementImpl
import io.dcloud.uniappxv.shareddata.UniDynamicSharedData
import io.dcloud.uniappxv.shareddata.UniDynamicSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniDynamicSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataRegistry
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.shareddata.UniSharedDataVForDirty
import io.dcloud.uniappxv.shareddata.UniSharedDataVForMount
import io.dcloud.uniappxv.utils.ThreadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A compiled page (an RBV3 bundle in the app's files) rendered by the template-render VM, the engine's part played through the registry. */
@RunWith(RobolectricTestRunner::class)
class TemplateRenderTest {
    /**
     * The path below www where start writes the bundle; every options object names the same key.
     */
    private val bundleKey = "pages/index/index.rbv"

    /**
     * Two rounds over the element, DOM and main loopers, so work posted across threads during one
     * round also runs.
     */
    private fun idle() = repeat(2) {
        shadowOf(ThreadManager.elementThread.looper).idle()
        shadowOf(ThreadManager.domThread.looper).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Returns its arguments as an IntArray, so each instruction row in pageBundle stays one short
     * call.
     */
    private fun i(vararg v: Int) = v

    /**
     * Page class 1: field 0 the title, 1 whether "shown" is there, 2 the list of items (class 2: field 0 label, 1 key).
     * `<view><text>{{title}}</text><text v-if="show">shown</text><text v-for="item in items" :key="item.key">{{item.label}}</text></view>`
     */
    private fun pageBundle(magic: Int = 861291090, version: Int = 6) = BundleWriter()
        .sharedDataClass(1, 3).sharedDataClass(2, 2)
        .template(0, 2, listOf(0)) { it.view(0).text(1).append(0, 1) }
        .template(1, 1, listOf(0)) { it.text(0).setText(0, "shown") }
        .template(2, 1, listOf(0)) { it.text(0) }
        .write(
            listOf(i(1, 0, 0, 1), i(4, 1, 0), i(26, 0), i(10, 0, -1), i(20, 3, 0, 0), i(26, 1), i(26, 2),
                i(10, 0, -1), i(81, 6, 2), i(22, 7, 6, 1), i(26, 3), i(26, 4), i(27, 0)),
            listOf(
                BundleWriter.Callback(0, 0, 0, null, listOf(i(81, 2, 0), i(64, 1, 2), i(28))),
                BundleWriter.Callback(1, 0, 0, null, listOf(i(81, 4, 1), i(27, 4))),
                BundleWriter.Callback(1, 0, 0, null, listOf(i(1, 5, 1, 0), i(27, 5))),
                BundleWriter.Callback(2, 8, 3, 0, listOf(i(1, 11, 2, 0), i(26, 5), i(27, 11))),
                BundleWriter.Callback(2, 8, 3, 0, listOf(i(81, 12, 1), i(27, 12))),
                BundleWriter.Callback(0, 0, 0, null, listOf(i(81, 13, 0), i(64, 11, 13), i(28))),
            ),
            regCount = 14, magic = magic, version = version
        )

    /** The app started from an installed update whose `www` holds the bundle. */
    private fun start(bundle: ByteArray) {
        val context = RuntimeEnvironment.getApplication()
        val appId = "__UNI__0A1B2C3"
        // The update lives under the app root path in a "1.0.1/www" folder, the same version that
        // the manifest text and setAppPath name.
        val www = File(UniAppResourceUpdateManager.getAppRootPath(context, appId), "1.0.1/www")
        File(www, bundleKey).apply { parentFile!!.mkdirs(); writeBytes(bundle) }
        // The manifest is copied from the app's assets with each "1.0.0" replaced by "1.0.1", so
        // its version matches the folder.
        File(www, "manifest.json").writeText(context.assets.open("apps/$appId/www/manifest.json").reader().readText().replace("1.0.0", "1.0.1"))
        File(www, "app-config.js").writeText("")
        File(www, "app-service.js").writeText("")
        // The test requires setAppPath to answer 0 before the activity is built, so the app starts
        // with this www path set.
        assertEquals(0, UniAppResourceUpdateManager.setAppPath(context, appId, "1.0.1", www.path))
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        idle()
    }

    /**
     * Only the class id and renderer vary: the page uses class 1 with renderer 1, and the list
     * items use class 2 with renderer 0.
     */
    private fun options(classId: Int, renderer: Int) = UniDynamicSharedDataComponentOptions(0, renderer, 0, 0, bundleKey, classId)

    /**
     * Each node adds its own non-empty text value before its children's, which keeps document
     * order.
     */
    private fun texts(element: UniElement): List<String> =
        listOfNotNull((element as? UniTextElementImpl)?.getAnyAttribute("value")?.toString()?.takeIf { it.isNotEmpty() }) +
            element.children.flatMap { texts(it) }

    @Test
    fun aCompiledPageRendersItsFieldsAndFollowsThemByFieldId() {
        start(pageBundle())
        val page = HostEngine.currentApp!!.pageManager.topPage()!!
        val data = UniDynamicSharedDataPage(page.pageId.toLong(), options(1, 1)).apply { nativePtr = 1L }
        // register answers a Long id, and every later registry call names an object by that id.
        val id = UniSharedDataRegistry.register(data)
        val items = listOf("a", "b", "c", "d").map { label ->
            UniSharedDataRegistry.register(UniDynamicSharedData(data, options(2, 0))).also {
                UniSharedDataRegistry.setDataByFieldId(it, 0, label)
                UniSharedDataRegistry.setDataByFieldId(it, 1, "key-$label")
                UniSharedDataRegistry.setReady(it)
            }
        }
        val list = UniSharedDataRegistry.register(UniSharedDataVFor<UniDynamicSharedData>(data))
        // Only the first three items, a, b and c, go into the list; d stays registered for a later
        // step.
        UniSharedDataRegistry.setVForData(list, items.take(3).toLongArray())
        UniSharedDataRegistry.setReady(list)
        UniSharedDataRegistry.setDataByFieldId(id, 0, "Hello")
        UniSharedDataRegistry.setDataByFieldId(id, 1, true)
        // The list goes in through setSharedDataByFieldId, unlike the plain values, which use
        // setDataByFieldId.
        UniSharedDataRegistry.setSharedDataByFieldId(id, 2, list)
        UniSharedDataRegistry.setReady(id)
        UniSharedDataRegistry.renderAsync(id, 1L)
        idle()
        val body = page.getBodyElement() as UniElement
        assertEquals(listOf("Hello", "shown", "a", "b", "c"), texts(body))

        // Batch 2: field 0 becomes "Bye", field 1 false drops "shown", and the list becomes [c, a]
        // under FULL, so the texts read Bye, c, a.
        UniSharedDataRegistry.setDataByFieldId(id, 0, "Bye")
        UniSharedDataRegistry.setDataByFieldId(id, 1, false)
        UniSharedDataRegistry.setVForData(list, longArrayOf(items[2], items[0]))
        UniSharedDataRegistry.setVForDirty(list, UniSharedDataVForDirty.FULL)
        UniSharedDataRegistry.flushJobsAsync(id, 2L)
        idle()
        assertEquals(listOf("Bye", "c", "a"), texts(body))

        // Batch 3: field 1 true brings "shown" back, c's label becomes "C", and d is appended. The
        // mount at 2 is d's position in the new array [c, a, d], and the dirty kind is FAST.
        UniSharedDataRegistry.setDataByFieldId(id, 1, true)
        UniSharedDataRegistry.setDataByFieldId(items[2], 0, "C")
        UniSharedDataRegistry.setVForData(list, longArrayOf(items[2], items[0], items[3]))
        UniSharedDataRegistry.setVForMount(list, arrayOf(UniSharedDataVForMount(2)))
        UniSharedDataRegistry.setVForDirty(list, UniSharedDataVForDirty.FAST)
        UniSharedDataRegistry.flushJobsAsync(id, 3L)
        idle()
        assertEquals(listOf("Bye", "shown", "C", "a", "d"), texts(body))

        // two FULL changes in a row: each is rendered
        for ((flush, order) in listOf(listOf(items[3], items[0]), listOf(items[0], items[3], items[1])).withIndex()) {
            UniSharedDataRegistry.setVForData(list, order.toLongArray())
            UniSharedDataRegistry.setVForDirty(list, UniSharedDataVForDirty.FULL)
            UniSharedDataRegistry.flushJobsAsync(id, 4L + flush)
            idle()
        }
        assertEquals(listOf("Bye", "shown", "a", "d", "b"), texts(body))
    }

    @Test
    fun aBundleOfAnotherMagicOrVersionIsRefused() {
        // Each message carries the refused value, magic 1 or version 5, and
        // createTemplateRenderBundle throws IllegalStateException on it.
        assertEquals("Invalid template render KT binary magic: 1",
            assertThrows(IllegalStateException::class.java) { createTemplateRenderBundle(pageBundle(magic = 1)) }.message)
        assertEquals("Unsupported template render KT schema version: 5",
            assertThrows(IllegalStateException::class.java) { createTemplateRenderBundle(pageBundle(version = 5)) }.message)
    }
}
