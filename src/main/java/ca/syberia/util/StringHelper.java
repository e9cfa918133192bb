package ca.syberia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public final class StringHelper
{
  private StringHelper() {}


  /**
   * Splits at every occurrence of the separator (not a regular expression). Empty parts are kept,
   * including trailing ones: "a..b." gives ["a", "", "b", ""].
   */
  public static String[] split(String s, char separator)
  {
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start))
    {
      parts.add(s.substring(start, i));
      start = i + 1;
    }
    parts.add(s.substring(start));
    return parts.toArray(new String[0]);
  }
}
