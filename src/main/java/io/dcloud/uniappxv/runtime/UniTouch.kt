/*
 * Holds one touch point's viewport, page and screen coordinates plus its identifier, with numbers
 * defaulting to zero.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

/**
 * 触摸点
 */
class UniTouch : UTSObject() {
    /**
     * Stays null unless a pressure value is assigned.
     */
    open var force: Number? = null

    open var clientX: Number = 0.0f // 视口横坐标

    open var clientY: Number = 0.0f // 视口纵坐标

    open var pageX: Number = 0.0f // 文档横坐标

    open var pageY: Number = 0.0f // 文档纵坐标

    open var screenX: Number = 0.0f // 屏幕横坐标

    open var screenY: Number = 0.0f // 屏幕纵坐标

    open var identifier: Number = 0.0f // 触摸点标识符

}
