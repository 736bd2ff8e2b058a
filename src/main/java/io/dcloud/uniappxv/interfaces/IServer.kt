/*
 * Declares a start and stop contract that takes no arguments and returns nothing.
 */
package io.dcloud.uniappxv.interfaces

interface IServer {
    fun start();
    fun stop();
}
