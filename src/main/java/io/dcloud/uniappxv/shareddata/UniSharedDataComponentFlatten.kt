package io.dcloud.uniappxv.shareddata

/**
 * 共享数据组件的 flatten 选项，value 为传给 UniSharedDataComponentOptions 的整数值。
 */
enum class UniSharedDataComponentFlatten(val value: Int) {
    /**
     * Only the number reaches the options as flatten, so renumbering changes what is passed on.
     */
    None(0),
    True(1),
    False(2),
}
