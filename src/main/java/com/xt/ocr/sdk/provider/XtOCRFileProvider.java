/*
 * Declares an empty subclass of the androidx FileProvider that adds no behavior of its own.
 */
package com.xt.ocr.sdk.provider;

import androidx.core.content.FileProvider;

public class XtOCRFileProvider extends FileProvider {
}
