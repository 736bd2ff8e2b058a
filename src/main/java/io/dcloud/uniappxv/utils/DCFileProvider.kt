/*
 * Subclasses androidx FileProvider to serve app files by content URI.
 */
package io.dcloud.uniappxv.utils

import androidx.core.content.FileProvider

class DCFileProvider : FileProvider() {
}
