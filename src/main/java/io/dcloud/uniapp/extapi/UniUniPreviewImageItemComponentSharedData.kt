/*
 * Keeps the reactive data of a preview image item and builds its view in two forms, an element
 * tree and a set of native views. Values arrive by single-letter key through _setData, which
 * stores them, queues jobs under that key and sets a bit in _flag0. Both render methods read the
 * fields only through the get_ accessors, which record a dependency on the key before returning,
 * so conditional blocks and effects re-run when that key is set. The native effect also tests the
 * _flag0 bits to skip reapplying an unchanged image mode or source.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeImageView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniUniPreviewImageItemComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : UniSharedDataComponent(scope, options) {
    /**
     * Set through key "b" and may be null; it is read each time the primary branch is built.
     */
    var fallbackComponent: UniSharedDataComponent? = null
    override fun get_filename(): String = "uni_modules/uni-previewImage/components/uni-previewImageItem/uni-previewImageItem.uvue"
    /**
     * Set through key "a"; decides whether the first conditional block exists.
     */
    var showPrimary: Boolean = false
    /**
     * Set through key "c"; decides whether the second block, the one with a fixed image, exists.
     */
    var showSecondary: Boolean = false
    /**
     * Set through key "n"; the native render effect applies it to the main image view.
     */
    var imageMode: Int = 0
    var imageSrc: String = ""
    /**
     * Each branch casts value to its field's type, so a wrong type, or null for a non-null field,
     * throws; keys not listed match no branch and are ignored. Each key owns one bit: a=1, b=2,
     * c=4, n=8192, o=16384, so setting "n" then "o" from zero leaves _flag0 at 24576.
     */
    @Suppress("NAME_SHADOWING")
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                showPrimary = value as Boolean
                _queueJobs("a")
                // The bit is OR-ed in, so setting the same key again leaves _flag0 as it was after
                // the first set.
                _flag0 = (_flag0 or 1)
                return
            }
            "b" -> {
                fallbackComponent = value as UniSharedDataComponent?
                _queueJobs("b")
                _flag0 = (_flag0 or 2)
                return
            }
            "c" -> {
                showSecondary = value as Boolean
                _queueJobs("c")
                _flag0 = (_flag0 or 4)
                return
            }
            "n" -> {
                imageMode = value as Int
                _queueJobs("n")
                // This is the bit the native render effect tests before it calls mode again.
                _flag0 = (_flag0 or 8192)
                return
            }
            "o" -> {
                imageSrc = value as String
                _queueJobs("o")
                // This is the bit the native render effect tests before it calls src again.
                _flag0 = (_flag0 or 16384)
                return
            }
        }
    }
    /**
     * Builds a root view holding an image and an inner view, then two optional view blocks, and
     * returns the root.
     */
    override fun _renderKotlinElement(): Any? {
        val page = _page
        val reactivity = __elementVueReactivity
        // Factory for the primary block, a bare view, built only while showPrimary is true.
        val createElementComponent0 = elementFactory(page, fun(page: UniPage): UniElement {
            val element = page.createViewElement(false)
            return element
        })
        // Factory for the secondary block, a view holding one image element.
        val createElementComponent1 = elementFactory(page, fun(page: UniPage): UniElement {
            val element = page.createViewElement(false)
            element.appendChild(page.createImageElement(false))
            return element
        })
        // Unlike the child factories, the root factory gets true as its third argument and is
        // called at once.
        val view = elementFactory(page, fun(page: UniPage): UniElement {
            // The argument is true only when _flatten equals 1.
            val element = page.createViewElement(_flatten != 0 && _flatten == 1)
            element.appendChild(page.createImageElement(false))
            element.appendChild(page.createViewElement(false))
            return element
        }, true)()
        nextElement(childElement(view))
        setElementInsertionState(view, null)
        // The condition reads showPrimary through its tracking accessor, so setting key "a" makes
        // this branch be evaluated again.
        createElementIf(page, {
            return@createElementIf get_showPrimary(reactivity)
        }, { ->
            val view = createElementComponent0()
            setElementInsertionState(view, null)
            // Reading fallbackComponent through its accessor ties this branch to key "b" as well.
            createElementComponentWithFallback(page, get_fallbackComponent(reactivity))
            return@createElementIf view
        })
        setElementInsertionState(view, null)
        // Same pattern as the primary branch, tied to key "c".
        createElementIf(page, {
            return@createElementIf get_showSecondary(reactivity)
        }, { ->
            val view = createElementComponent1()
            childElement(view)
            return@createElementIf view
        })
        return view
    }
    /**
     * Native counterpart of the element tree: one factory call makes the root view, the image and
     * the inner view, and the same two conditional blocks follow; the root view is returned.
     */
    override fun _renderNativeView(): Any? {
        val page = _page
        val reactivity = __nativeViewVueReactivity
        val createNativeViewComponent0 = nativeViewFactory(page, fun(page: UniPage): Array<UniNativeBaseView> {
            val _self = page.createNativeView(false)
            return arrayOf<UniNativeBaseView>(_self)
        })
        val createNativeViewComponent1 = nativeViewFactory(page, fun(page: UniPage): Array<UniNativeBaseView> {
            val _self = page.createNativeView(false)
            _self.position(1)
            val image = page.createNativeImageView(false)
            // A fixed embedded image shown with mode 1, independent of imageSrc.
            image.src("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAMAAADQmBKKAAAAilBMVEUAAAD////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////2N2iNAAAALXRSTlMAf/kN/BOp7IxPBsMz9NzMRi0h4L7Q5pFjnhfVmIN3WUo6W6NUPrVtJ0yhcR84ApfrAAADTElEQVR42u3b3XaiMBSG4V1CABFBhFr/f1q1Tmf2/d/eHJoYrNJvu1a6Vp7zzrwthAAJFARBEARBEARBEPxmqtiuk3bZTJmnzbJN1ttC0SNeSJ76k71yhyrbqbs9LF4zG8Z8U9TO1Pc9wkG7JOI7Rh/jb3pkg96X/JBqcKtHNGhW8sOW284eyaD9K/cyrN0ewSA9577iTDk9YkGDlH+gOVo9ckH5G/9MvHF7mGCTin/spK978KAiZUA5sXvwoPGIO8XVfDM4TxZEi0k92HzdGoTTwuzBg7ZR5//yNlDOQDysUu4wOlo9DPbE7Ihuzg354RSzI2a5oHHk/sLZgr5xnrs/IhdUjNyrnb47KJOnBU3SrvngvnH5nKC8Ylv0iVxJ8aDrf7Us6GGHVD5owLZW9TrcpXSQTtmS5NTLohIOmrNlRX2pRjRoz5aEenth0SB7ampzrAcPmtnjS4E9eJA1RqIC7MGD3tn0ifbgQUtrvkB78KCddcBqtAcPStiQoT14kIrM+x8t28PomM/gHjxoaJ5BC7QHD1IxX3zAPXjQHzaM4R48KDOfd8R7GJtX38R7GDuFBnAPHlTwRazFexiaWCvywNoImpMHzIlsQx4YWue0B8xRX5MHGiNoQh5IjSBNHoiMoJw84F2Qd4fMu5Pau2Hv3YXRu6nDu8nVu9sP5wYNpmNz4MK3sLiD9dQA3+TjVnxxIvgxCDflixeSfVCEX+4cCX2Ulr2wpUT4ywbQv8i+sOGvY0AZO6MWfWEF0SPziOX4UecMHfPOVQR/6QmoYzacyQC/FoYHCLdkwV+c97dh045M+NJCf3UE/KnhxReXbhi46qPLU668ZeAMghfwXAkDo1V+iZO+2LImBL4InCdsKXMC4MvkumVLfCQAvpGgKNm2IQC81YI+I7adCABvRqmHfKXRBAC36+gs4ivpmQDYhqbFeuT+yJ4AyJYvOnZtJo6AORXZFKfGqyl3GDn5z942qCf14O/qNeZOKXS85DdWNjUB5LeetppA+OZc4AHh6duXkdNZfoM3rxQBxLfAV8j0Lv+RQHkggPxnFDMCSH9oEid7Akh/inOaaQKIfqwUV28HRTD8c660aYYf6/e9oiAIgiAIgiAIguAX+w9i21DdU9TtnwAAAABJRU5ErkJggg==")
            image.mode(1)
            return arrayOf(_self, image)
        })
        val nativeViews = nativeViewFactory(page, fun(page: UniPage): Array<UniNativeBaseView> {
            val _self = page.createNativeView(_flatten != 0 && _flatten == 1)
            val image = page.createNativeImageView(false)
            val _self1 = page.createNativeView(false)
            return arrayOf(_self, image, _self1)
        }, true)() as Array<UniNativeBaseView?>
        val _self = nativeViews[0]
        val image = nativeViews[1]
        val _self1 = nativeViews[2]
        // On mount both values are pushed; on later runs only a value whose bit is set is pushed.
        // Example: with only 16384 set in _flag0, src is called and mode is not.
        renderNativeViewEffect(fun(isMounted: Boolean) {
            // Apply mode and src only on mount or after a change; otherwise just read them to keep tracking.
            if (isMounted || _flag0 and 8192 != 0) {
                (image as UniNativeImageView).mode(get_imageMode(reactivity))
            } else {
                // The read is kept so the effect stays subscribed to key "n" even when it applies
                // nothing.
                get_imageMode(reactivity)
            }
            if (isMounted || _flag0 and 16384 != 0) {
                (image as UniNativeImageView).src(get_imageSrc(reactivity))
            } else {
                get_imageSrc(reactivity)
            }
        })
        createNativeViewIf(page, {
            return@createNativeViewIf get_showPrimary(reactivity)
        }, { ->
            val nativeViews = createNativeViewComponent0()
            val _self = nativeViews[0]
            // The fallback component is read again each time this branch is created.
            createNativeViewComponentWithFallback(page, get_fallbackComponent(reactivity))
            return@createNativeViewIf _self
        })
        createNativeViewIf(page, {
            return@createNativeViewIf get_showSecondary(reactivity)
        }, { ->
            val nativeViews = createNativeViewComponent1()
            val _self = nativeViews[0]
            val image = nativeViews[1]
            return@createNativeViewIf _self
        })
        // Only the root is returned; the image view is driven by the effect above.
        return _self
    }
    /**
     * Each accessor records a GET on its own key, matching the key _setData uses for that field,
     * which links writes to the render code that read them.
     */
    fun get_showPrimary(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a")
        return showPrimary
    }
    fun get_fallbackComponent(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "b")
        return fallbackComponent
    }
    fun get_showSecondary(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "c")
        return showSecondary
    }
    fun get_imageMode(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "n")
        return imageMode
    }
    fun get_imageSrc(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "o")
        return imageSrc
    }
}
