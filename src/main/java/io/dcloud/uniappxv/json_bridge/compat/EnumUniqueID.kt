package io.dcloud.uniappxv.json_bridge.compat

/** Identifies an action observer of the ActionBus; the bus delivers nothing, so no ids are defined. */
enum class EnumUniqueID
