/*
 * Declares no members, so instances carry no state beyond their type.
 */
package io.dcloud.uniappxv;

public final class EmptyHolder2 {
}
