package io.dcloud.uniappxv

/** The state of a tab bar: its items and style, the selected tab and whether the bar is shown. */
internal class TabBarConfig {
    var initialized = false
    var selectedKey: String? = null
    var selectedIndex: Int = -1
    var visible = true
    val items = ArrayList<TabBarItemState>()
    var style = TabBarStyleState(
        "#7A7E83",
        "#3CC51F",
        "#FFFFFF",
        null,
        "no-repeat",
        "#000000",
        50f,
        10f,
        24f,
        3f,
        "#FF0000",
        null,
        null
    )

    /** A style update that came before the tab bar was set up: the full style of the set-up replaces it. */
    var pendingUpdate: TabBarStyleUpdate? = null

    /** Applies the fields that [update] sets (a null field keeps the current value). */
    fun applyStyleUpdate(update: TabBarStyleUpdate) {
        if (!initialized) {
            pendingUpdate = update
            return
        }
        val style = style
        update.color?.let { style.color = it }
        update.selectedColor?.let { style.selectedColor = it }
        update.backgroundColor?.let { style.backgroundColor = it }
        update.backgroundImage?.let { style.backgroundImage = it }
        update.backgroundRepeat?.let { style.backgroundRepeat = it }
        update.borderColor?.let { style.borderColor = it }
        update.heightDp?.let { style.heightDp = it }
        update.fontSizeSp?.let { style.fontSizeSp = it }
        update.iconWidthDp?.let { style.iconWidthDp = it }
        update.spacingDp?.let { style.spacingDp = it }
        update.redDotColor?.let { style.redDotColor = it }
        if (update.midButtonPresent) {
            style.midButton = update.midButton
        }
    }
}
