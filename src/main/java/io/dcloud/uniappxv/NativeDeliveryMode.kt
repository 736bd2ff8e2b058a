/*
 * Two ways native events are delivered: through the hierarchy, or to the target only.
 */
package io.dcloud.uniappxv

enum class NativeDeliveryMode {
    Hierarchy,
    TargetOnly
}
