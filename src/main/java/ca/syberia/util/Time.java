package ca.syberia.util;

/**
 * Time unit conversions.
 */
public final class Time
{
  private Time() {}


  /**
   * @return the seconds in milliseconds, saturated at Long.MIN_VALUE/Long.MAX_VALUE
   */
  public static long secondsToMillis(long seconds)
  {
    if (seconds > Long.MAX_VALUE / 1000)
      return Long.MAX_VALUE;
    if (seconds < Long.MIN_VALUE / 1000)
      return Long.MIN_VALUE;
    return seconds * 1000;
  }
}
