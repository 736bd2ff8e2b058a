/*
 * Single method with no arguments and no result, for passing work around as an object.
 */
package io.dcloud.uniappxv;

public interface Task {
   void run();
}
