/*
 * Settings for saving a view screenshot to a temporary file, with its area, output path and result
 * callbacks; every field has a default.
 */
package io.dcloud.uniappxv.runtime

data class ViewToTempFilePathOptions(
    var id: String? = null,
    /**
     * 指定截图区域的左上角横坐标, 相对于边界。当不指定 offsetX 与 offsetY 时，代表将指定生成图片区域的中心定位到指定元素的中心点。
     *
     * @default 默认为中心点
     *
     */
    var offsetX: String? = null,
    /**
     * 指定截图区域的左上角纵坐标, 相对于边界。当不指定 offsetX 与 offsetY 时，代表将指定生成图片区域的中心定位到指定元素的中心点。
     *
     * @default 默认为中心点
     *
     */
    var offsetY: String? = null,
    /**
     * 是否整个元素截图
     */
    var wholeContent: Boolean = false,
    var path: String? = null,
    var overwrite: Boolean = true,
    var success: ((res: ViewToTempFilePathSuccess) -> Unit)? = null,
    var fail: ((error: ViewToTempFilePathFail) -> Unit)? = null,
    var complete: ((result: Any) -> Unit)? = null
) {
    /**
     * For callers without offsets: forwards null for offsetX and offsetY, so the screenshot area
     * is centred on the element, as their docs describe.
     */
    constructor(
        id: String? = null, wholeContent: Boolean = false, path: String? = null, overwrite: Boolean = true, success: ((res: ViewToTempFilePathSuccess) -> Unit)? = null, fail: ((error: ViewToTempFilePathFail) -> Unit)? = null, complete: ((result: Any) -> Unit)? = null
    ): this(id, null, null, wholeContent, path, overwrite, success, fail, complete) {}
}
