/*
 * Base type for events dispatched to a page, carrying only the event type.
 */
package io.dcloud.uniappxv.runtime

open class UniPageEvent(type: String) : UniEvent(type)
