package io.dcloud.uniappxv

/** The native component object behind an external view, with the native handle it was created under. */
class ExternalViewHandle(val nativeHandle: Long, val instance: Any)
