package io.dcloud.uniappxv

/** A tab bar event other than a tab tap ([ItemTap]): [DEFAULT] is the tap on the middle button. */
enum class TabBarEventKind : EmptyMarker {
    /**
     * The only kind; tab taps go through ItemTap instead.
     */
    DEFAULT
}
