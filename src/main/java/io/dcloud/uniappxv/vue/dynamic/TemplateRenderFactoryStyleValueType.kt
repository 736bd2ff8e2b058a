package io.dcloud.uniappxv.vue.dynamic

/**
 * 模板工厂 style 操作的值类型编码。
 */
object TemplateRenderFactoryStyleValueType {
    /** 数字类型（Float） */
    const val NUMBER = 1
    /** 字符串类型 */
    const val STRING = 2
    /** 枚举类型（Int） */
    const val ENUM = 3
    /** 边框颜色四元组 */
    const val BORDER_COLORS = 4
    /** 边框样式四元组 */
    const val BORDER_STYLES = 5
    /** 带单位的数字值 */
    const val UNIT = 7
    /** 颜色类型 */
    const val COLOR = 6
    /** 背景图片值 */
    const val BACKGROUND_IMAGE = 8
    /** 盒子阴影值 */
    const val BOX_SHADOW = 9
    /** 文本阴影值 */
    const val TEXT_SHADOW = 10
    /** 变换值 */
    const val TRANSFORM = 11
    /** 变换原点值 */
    const val TRANSFORM_ORIGIN = 12
    /** 过渡属性值 */
    const val TRANSITION_PROPERTY = 13
    /** 单条过渡定时函数 */
    const val TRANSITION_TIMING_FUNCTION = 14
    /** 背景滤镜值 */
    const val BACKDROP_FILTER = 15
}
