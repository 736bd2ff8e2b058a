/*
 * A VaporFragment that captures the component instance and slot owner current at construction,
 * then reinstates them around render calls through runWithRenderContext. Its update callback
 * starts as a no-op and can be reassigned. In this class attrs returns null and renderBranch does
 * nothing. The fragment begins with an empty BlockVector as its nodes.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uts.Map
import kotlin.properties.Delegates

open class DynamicFragment<UniNodeType> : VaporFragment<UniNodeType> {
    open var scope: EffectScope? = null;

    open var current: Any? = null;

    open var renderInstance: VueTemplateVaporComponentInstance<UniNodeType>? = null;

    open var slotOwner: VueTemplateVaporComponentInstance<UniNodeType>? = null;

    open var component: UniSharedDataComponent? = null;

    open var isSlot: Boolean = false;

    open lateinit var update: (bfc: BlockFnClass<UniNodeType>?, value: Any?) -> Unit;

    open fun <T> runWithRenderContext(scope: EffectScope?, render: () -> T): T {
        // setCurrentInstance returns the previous instance and scope as a pair, which the finally
        // block passes back to restore them.
        val tuple = this.vueInstance.setCurrentInstance(renderInstance, scope);
        val prevSlotOwner = this.vueInstance.replaceCurrentSlotOwner(slotOwner);
        try {
            return render();
        } finally {
            // Restores the slot owner first, then the instance, undoing the setup in reverse
            // order; this runs even when render throws, so a failed render does not leave this
            // fragment's context installed.
            this.vueInstance.replaceCurrentSlotOwner(prevSlotOwner);
            this.vueInstance.setCurrentInstance(tuple.first, tuple.second);
        }
    }

    open lateinit var vueInstance: VueTemplate<UniNodeType>;

    open var keyed: Boolean by Delegates.notNull();

    constructor(vueInstance: VueTemplate<UniNodeType>, page: UniPage, anchorLabel: String = "", keyed: Boolean = false, trackSlotBoundary: Boolean = false) : super(BlockVector<UniNodeType>()) {
        this.keyed = keyed;
        this.trackSlotBoundary = trackSlotBoundary;
        this.vueInstance = vueInstance;
        // Captured here so that later renders run under the instance current at creation rather
        // than at render time.
        this.renderInstance = this.vueInstance.getCurrentInstance() as VueTemplateVaporComponentInstance<UniNodeType>?;
        this.slotOwner = this.vueInstance.currentSlotOwner as VueTemplateVaporComponentInstance<UniNodeType>?;
        // This placeholder ignores both arguments until it is replaced.
        this.update = { _, _ -> };
    }

    open fun attrs(): Map<String, Any?>? {
        return null;
    }

    open fun renderBranch(render: (param: UniSharedData?) -> Any?, transition: Any?, parent: UniNodeType, instance: VueTemplateVaporComponentInstance<UniNodeType>?) {

    }
}
