/*
 * App configuration built from manifest values passed in through the constructor;
 * compilerRuleVersion may be null.
 */
package io.dcloud.uniappxv.runtime

internal class ManifestAppConfig(
    override val name: String,
    override val appid: String,
    override val versionName: String,
    override val versionCode: String,
    override val uniCompilerVersion: String,
    override val compilerRuleVersion: Number?
) : AppConfig()
