/*
 * Functional interface for a task that takes no arguments and returns no result, usable as a
 * lambda.
 */
package io.dcloud.uniappxv;

@FunctionalInterface
public interface Action {
    void run();
}
