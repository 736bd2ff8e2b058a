/*
 * Event with a payload of type T that is writable and may be overridden.
 */
package io.dcloud.uniappxv.runtime

open class UniCustomEvent<T>(type: String, open var detail: T) : UniEvent(type)
