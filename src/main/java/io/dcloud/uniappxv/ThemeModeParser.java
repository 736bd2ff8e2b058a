/*
 * Maps the exact, case-sensitive names dark, light and auto to 0, 1 and -1; null and every other
 * string give null.
 */
package io.dcloud.uniappxv;

public abstract class ThemeModeParser {
  public static Integer parseThemeMode(String theme) {
    if (theme == null) return null;
    switch (theme) {
      case "dark":
        return 0;
      case "light":
        return 1;
      case "auto":
        return -1;
      default:
        return null;
    }
  }
}
