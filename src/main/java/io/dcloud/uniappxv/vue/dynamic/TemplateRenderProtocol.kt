/*
 * Holds the fixed identification number and schema version of the template render protocol.
 */
package io.dcloud.uniappxv.vue.dynamic

object TemplateRenderProtocol {
    const val MAGIC: Int = 861291090
    const val SCHEMA_VERSION: Int = 6
}
