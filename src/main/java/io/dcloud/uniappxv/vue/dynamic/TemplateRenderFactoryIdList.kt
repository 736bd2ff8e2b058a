/*
 * A read-only list in which each element equals its index, so size 3 reads as 0, 1, 2.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class TemplateRenderFactoryIdList(
    override val size: Int
) : AbstractList<Int>() {
    override fun get(index: Int): Int {
        if (index !in 0 until size) {
            throw IndexOutOfBoundsException("Index: $index, Size: $size")
        }
        return index
    }
}
