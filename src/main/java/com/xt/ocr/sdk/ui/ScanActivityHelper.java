/*
 * Declares a final class with no members, so it carries no behavior.
 */
package com.xt.ocr.sdk.ui;

public final class ScanActivityHelper {
}
