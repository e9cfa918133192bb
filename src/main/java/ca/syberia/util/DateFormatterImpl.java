package ca.syberia.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * {@link DateFormatter} for a {@link SimpleDateFormat} pattern, in the default time zone. Parsing is
 * strict (not lenient) and must consume the whole string. Thread-safe: each call uses its own
 * SimpleDateFormat.
 */
public final class DateFormatterImpl implements DateFormatter
{
  private final String m_pattern;


  private DateFormatterImpl(String pattern)
  {
    newFormat(pattern); // rejects an invalid pattern now
    m_pattern = pattern;
  }


  /**
   * @throws IllegalArgumentException if the pattern is invalid
   */
  public static DateFormatter get(String pattern)
  {
    return new DateFormatterImpl(pattern);
  }


  @Override
  public String format(Date date)
  {
    return newFormat(m_pattern).format(date);
  }


  @Override
  public String format(long millis)
  {
    return format(new Date(millis));
  }


  @Override
  public Date parse(String text) throws ParseException
  {
    if (text == null)
      throw new ParseException("No date given", 0);
    ParsePosition position = new ParsePosition(0);
    Date date = newFormat(m_pattern).parse(text, position);
    if (date == null)
      throw new ParseException("Unparseable date \"" + text + "\" for pattern " + m_pattern,
          position.getErrorIndex());
    if (position.getIndex() != text.length())
      throw new ParseException("Unexpected text after the date in \"" + text + "\" for pattern "
          + m_pattern, position.getIndex());
    return date;
  }


  private static SimpleDateFormat newFormat(String pattern)
  {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
    format.setLenient(false);
    return format;
  }
}
