/*
 * Event reporting a transition, naming the affected property in propertyName.
 */
package io.dcloud.uniappxv.runtime

class UniTransitionEvent(type: String, var propertyName: String) : UniEvent(type) {
}
