package ca.syberia.util;

/**
 * System property flags.
 */
public final class PropertyHelper
{
  private PropertyHelper() {}


  /**
   * @return whether the system property is set to "true" (any case) or set with an empty value
   *         (e.g. -Dname)
   */
  public static boolean isEnabled(String name)
  {
    String value = System.getProperty(name);
    return value != null && (value.isEmpty() || Boolean.parseBoolean(value.trim()));
  }
}
