/*
 * Lifecycle states of an app; a finished restart teardown sets DESTROYED.
 */
package io.dcloud.uniappxv

enum class AppState {
    RUNNING,
    STOPPING,
    DESTROYED
}
