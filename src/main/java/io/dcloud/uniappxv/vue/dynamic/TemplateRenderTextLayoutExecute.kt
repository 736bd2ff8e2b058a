/*
 * Builds a text layout node and configures it from an entry's ops. executeTemplateRenderTextLayout
 * creates the node through the factory adapter, then walks the ops in list order. Property setter
 * values go straight to the property adapter. Style values pass through resolveStyleConstPayload
 * first, then go to the style adapter.
 */
package io.dcloud.uniappxv.vue.dynamic

/**
 * Accepts only null, the listed scalar types and the style value classes, and hands these to
 * materializeTemplateRenderStyleConstValue. Anything else, including a Double or Long, fails with
 * an error naming the entry's fid:eid.
 */
internal fun resolveStyleConstPayload(
  entry: TemplateRenderTextLayoutEntry,
  value: Any?,
  styleHostFactory: ITemplateRenderStyleHostFactory
): Any? {
  return when (value) {
    null,
    is Boolean,
    is String,
    is Float,
    is Int,
    is DynamicStyleUnitValue,
    is DynamicStyleBorderColorsValue,
    is DynamicStyleBorderStylesValue,
    is DynamicStyleBackgroundImageValue,
    is DynamicStyleTransitionPropertyValue,
    is DynamicStyleTransitionTimingFunction,
    is DynamicStyleTransitionTimingFunctionsValue,
    is DynamicStyleTransformItem,
    is DynamicStyleTransformValue,
    is DynamicStyleTransformOriginValue,
    is DynamicStyleTextShadowValue,
    is DynamicStyleBoxShadowValue -> materializeTemplateRenderStyleConstValue(value, styleHostFactory)
    else -> error("Template render runtime textLayout ${entry.fid}:${entry.eid} setStyleProperty requires style const payload.")
  }
}

internal fun executeTemplateRenderTextLayout(
  entry: TemplateRenderTextLayoutEntry,
  nodeId: Int,
  factoryAdapter: ITemplateRenderTextLayoutFactoryHostAdapter,
  propertyAdapter: ITemplateRenderTextLayoutPropertyHostAdapter,
  styleAdapter: ITemplateRenderTextLayoutStyleHostAdapter,
  styleHostFactory: ITemplateRenderStyleHostFactory
): Any {
  // Throws NullPointerException if the factory returns null for nodeId.
  val node = factoryAdapter.createTextLayout(nodeId)!!
  var i = 0
  while (i < entry.ops.size) {
    val op = entry.ops[i]
    when (op.kind) {
      TemplateRenderTextLayoutOpKind.PROPERTY_SETTER -> applyTemplateRenderTextLayoutPropertySetter(
        propertyAdapter,
        node,
        op.setterId!!,
        op.value
      )
      // A missing propertyId or valueTypeId throws here, before the payload is resolved, because
      // arguments are evaluated left to right.
      TemplateRenderTextLayoutOpKind.SET_STYLE_PROPERTY -> applyTemplateRenderTextLayoutStyleSetter(
        styleAdapter,
        node,
        op.propertyId!!,
        op.valueTypeId!!,
        resolveStyleConstPayload(entry, op.value, styleHostFactory)
      )
    }
    i++
  }
  return node
}
