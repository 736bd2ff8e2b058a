/*
 * Carries a pointer event's position in four coordinate spaces: element-local x/y, client, page
 * and screen. The init block copies each value in once, and every field stays mutable afterwards.
 */
package io.dcloud.uniappxv.runtime

open class UniPointerEvent(
    type: String,
    x: Number,
    y: Number,
    clientX: Number,
    clientY: Number,
    pageX: Number,
    pageY: Number,
    screenX: Number,
    screenY: Number
) : UniEvent(type) {
    var x: Number
    var y: Number
    var clientX: Number
    var clientY: Number
    var pageX: Number
    var pageY: Number
    var screenX: Number
    var screenY: Number
    /**
     * Pointer events default to cancelable and bubbling, overriding what the base event declares.
     */
    override var cancelable = true
    override var bubbles = true
    init {
        this.x = x
        this.y = y
        this.clientX = clientX
        this.clientY = clientY
        this.pageX = pageX
        this.pageY = pageY
        this.screenX = screenX
        this.screenY = screenY
    }
}
