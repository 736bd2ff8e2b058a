/*
 * An empty interface; implementers share only this type and no members.
 */
package io.dcloud.uniappxv.runtime

interface DrawableContext {

}
