/*
 * Static helper that returns a TemplateRenderFactoryOp's node id as a primitive int.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.vue.dynamic.TemplateRenderFactoryOp;

public abstract class TemplateNodeIds {
    public static int unboxNodeId(TemplateRenderFactoryOp op) {
        return op.getNodeId();
    }
}
