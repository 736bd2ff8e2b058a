/*
 * Base for app-level events; it adds nothing to UniEvent beyond its type.
 */
package io.dcloud.uniappxv.runtime

open class UniAppEvent(type: String) : UniEvent(type)
