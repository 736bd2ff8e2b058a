/*
 * Common contract for transform functions, each identified by a mutable integer type code.
 */
package io.dcloud.uniappxv.runtime

interface UniCSSTransformFunction {
    var type: Int
}
