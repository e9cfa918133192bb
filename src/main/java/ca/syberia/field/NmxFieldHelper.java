package ca.syberia.field;

/**
 * Text rules shared by the field classes: absolute URIs, instrument prefixes and entry indexes.
 */
public final class NmxFieldHelper
{
  /** Separates an indexed field from its entry index: "a/b#_2". */
  static final String INDEX_SEPARATOR = "#_";


  private NmxFieldHelper() {}


  /**
   * A URI is absolute when it starts with a scheme ("http:", "urn:") or with an instrument id
   * ("Network:Station01/..."): a name, a colon and at least one more character, all before any
   * '/', '#' or '?'. Relative names such as "entry" or "chn/gain" have no such colon.
   */
  public static boolean isAbsolute(String uri)
  {
    if (uri == null || uri.isEmpty() || !Character.isLetter(uri.charAt(0)))
      return false;
    for (int i = 1; i < uri.length(); i++)
    {
      char c = uri.charAt(i);
      if (c == ':')
        return i + 1 < uri.length();
      if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.' || c == '_'))
        return false;
    }
    return false;
  }


  /**
   * @return true for text of an instrument id alone: two non-empty names joined by one colon,
   *   without '/', '#', whitespace or further colons
   */
  static boolean isInstrumentIdText(String s)
  {
    if (s == null)
      return false;
    int colon = s.indexOf(':');
    if (colon <= 0 || colon == s.length() - 1 || s.indexOf(':', colon + 1) >= 0)
      return false;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '/' || c == '#' || c == '?' || c == '{' || c == '}' || Character.isWhitespace(c))
        return false;
    }
    return true;
  }


  /**
   * @return true for "<instrument id>/<something>"
   */
  static boolean hasInstrumentPrefix(String s)
  {
    if (s == null)
      return false;
    int slash = s.indexOf('/');
    return slash > 0 && slash < s.length() - 1 && isInstrumentIdText(s.substring(0, slash));
  }


  /**
   * @return the number after the last "#_" when the text ends with "#_<digits>", else -1
   */
  static int parseIndex(String s)
  {
    if (s == null)
      return -1;
    int pos = s.lastIndexOf(INDEX_SEPARATOR);
    if (pos < 0)
      return -1;
    return parseDigits(s, pos + INDEX_SEPARATOR.length());
  }


  /**
   * @return the non-negative int written by the digits from start to the end of s, or -1 when
   *   that tail is empty, holds anything else or overflows
   */
  static int parseDigits(String s, int start)
  {
    int n = s.length() - start;
    if (n <= 0 || n > 9)
      return -1;
    int value = 0;
    for (int i = start; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c < '0' || c > '9')
        return -1;
      value = value * 10 + (c - '0');
    }
    return value;
  }
}
