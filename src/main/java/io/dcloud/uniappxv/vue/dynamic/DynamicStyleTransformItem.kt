/*
 * Memberless marker interface that the matrix, perspective and rotate transform values implement.
 */
package io.dcloud.uniappxv.vue.dynamic

interface DynamicStyleTransformItem
