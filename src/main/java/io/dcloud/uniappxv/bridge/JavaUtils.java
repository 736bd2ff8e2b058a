/*
 * Declares an empty public class with no fields or methods.
 */
package io.dcloud.uniappxv.bridge;

public class JavaUtils {
}
