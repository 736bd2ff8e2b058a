/*
 * Declares a single host call that creates a text layout for a node identified by an Int id.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderTextLayoutFactoryHostAdapter {
    fun createTextLayout(nodeId: Int): Any?
}
