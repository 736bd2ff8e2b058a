/*
 * Contract for a prepared text-layout plan: execute builds the layout for one node id through the
 * given host adapters and style-host factory.
 */
package io.dcloud.uniappxv.vue.dynamic

internal interface TemplateRenderTextLayoutPlan {
   fun execute(nodeId:Int,
               factoryAdapter:ITemplateRenderTextLayoutFactoryHostAdapter,
               propertyAdapter:ITemplateRenderTextLayoutPropertyHostAdapter,
               styleAdapter:ITemplateRenderTextLayoutStyleHostAdapter,
               styleHostFactory:ITemplateRenderStyleHostFactory):Any?
}
