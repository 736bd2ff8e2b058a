/*
 * Decodes AppLaunchActivity.featureNameBytes as UTF-8 into a new String on each call.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.activity.AppLaunchActivity;

import kotlin.text.Charsets;

public final class AppLaunchText {
  public static final String toText(AppLaunchText value) {
    return new String(AppLaunchActivity.featureNameBytes, Charsets.UTF_8);
  }
}
