package ca.syberia.util;

/**
 * Shared date formats.
 */
public final class DateFormats
{
  private static final DateFormatter FILE_NAME = DateFormatterImpl.get("yyyyMMdd_HHmmss");
  private static final DateFormatter ISO8601_NO_ZONE =
      DateFormatterImpl.get("yyyy-MM-dd'T'HH:mm:ss");


  private DateFormats() {}


  /**
   * @return a format usable in file names, e.g. "20240131_235959"
   */
  public static DateFormatter getFileName()
  {
    return FILE_NAME;
  }


  /**
   * @return ISO 8601 local time without zone, e.g. "2024-01-31T23:59:59"
   */
  public static DateFormatter getISO8601NoZone()
  {
    return ISO8601_NO_ZONE;
  }
}
