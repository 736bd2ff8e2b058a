/*
 * Integer codes for three render targets: element, Kotlin element, native view.
 */
package io.dcloud.uniappxv.vue.dynamic

object TemplateRenderer {
   const val ELEMENT=0
   const val KOTLIN_ELEMENT=1
   const val NATIVE_VIEW=2
}
