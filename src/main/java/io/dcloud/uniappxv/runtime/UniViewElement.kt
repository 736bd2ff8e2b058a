/*
 * Marks view elements as hover-class elements, adding no members.
 */
package io.dcloud.uniappxv.runtime

open interface UniViewElement : UniHoverClassElement
