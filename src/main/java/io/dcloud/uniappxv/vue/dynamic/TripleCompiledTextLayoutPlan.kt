/*
 * Executes a text-layout plan of exactly three compiled ops. The constructor copies each op's
 * code, object, int and float values into fields, so execute reads them directly instead of going
 * through the op objects. Each call creates a text layout for the node through the factory
 * adapter. It then applies the three ops to that layout in order, through the property and style
 * adapters and the style-host factory, and returns the layout.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class TripleCompiledTextLayoutPlan(first:TemplateRenderTextLayoutCompiledOp,second:TemplateRenderTextLayoutCompiledOp,third:TemplateRenderTextLayoutCompiledOp):
      TemplateRenderTextLayoutPlan {
   private val firstCode=first.code
   private val firstObjectValue=first.objectValue
   private val firstIntValue=first.intValue
   private val firstFloatValue=first.floatValue
   private val secondCode=second.code
   private val secondObjectValue=second.objectValue
   private val secondIntValue=second.intValue
   private val secondFloatValue=second.floatValue
   private val thirdCode=third.code
   private val thirdObjectValue=third.objectValue
   private val thirdIntValue=third.intValue
   private val thirdFloatValue=third.floatValue

   override fun execute(nodeId:Int,
                        factoryAdapter:ITemplateRenderTextLayoutFactoryHostAdapter,
                        propertyAdapter:ITemplateRenderTextLayoutPropertyHostAdapter,
                        styleAdapter:ITemplateRenderTextLayoutStyleHostAdapter,
                        styleHostFactory:ITemplateRenderStyleHostFactory):Any? {
      // A null layout from the factory throws NullPointerException here, before any op runs.
      val root=factoryAdapter.createTextLayout(nodeId)!!
      applyTemplateRenderTextLayoutCompiledOp(firstCode,firstObjectValue,this.firstIntValue,firstFloatValue,root,propertyAdapter,styleAdapter,styleHostFactory)
      applyTemplateRenderTextLayoutCompiledOp(secondCode,secondObjectValue,secondIntValue,secondFloatValue,root,propertyAdapter,styleAdapter,styleHostFactory)
      applyTemplateRenderTextLayoutCompiledOp(thirdCode,thirdObjectValue,thirdIntValue,thirdFloatValue,root,propertyAdapter,styleAdapter,styleHostFactory)
      return root
   }
}
