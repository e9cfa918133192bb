package ca.syberia.util;

import java.text.ParseException;
import java.util.Date;

/**
 * A thread-safe date format.
 */
public interface DateFormatter
{
  String format(Date date);


  String format(long millis);


  /**
   * Parses the whole string.
   *
   * @throws ParseException if the string, or any part of it, does not match the format
   */
  Date parse(String text) throws ParseException;
}
