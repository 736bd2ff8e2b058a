/*
 * Re-exports the openDocument function from DCloudUniOpenDocument unchanged.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniOpenDocument.OpenDocumentOptions

val openDocument: (options: OpenDocumentOptions) -> Unit = uts.sdk.modules.DCloudUniOpenDocument.openDocument
