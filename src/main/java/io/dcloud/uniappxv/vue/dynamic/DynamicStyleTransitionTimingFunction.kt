/*
 * Sealed type for one transition timing function, such as cubic-bezier.
 */
package io.dcloud.uniappxv.vue.dynamic

public sealed interface DynamicStyleTransitionTimingFunction
