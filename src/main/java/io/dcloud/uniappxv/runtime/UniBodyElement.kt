/*
 * Body element type that adds no members to UniElement.
 */
package io.dcloud.uniappxv.runtime

interface UniBodyElement : UniElement
