/*
 * Reports whether the JVM runs on Windows from the lowercased os.name property's prefix.
 */
package ca.syberia.util;

import java.util.Locale;

/**
 * Facts about the operating system.
 */
public final class PlatformHelper
{
  private PlatformHelper() {}


  public static boolean isWindows()
  {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
  }
}
