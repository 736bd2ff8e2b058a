/*
 * Success payload passed to success callbacks; it carries no data.
 */
package uts.sdk.modules.DCloudUniInstallWgt

open interface InstallWgtSuccess {
}
