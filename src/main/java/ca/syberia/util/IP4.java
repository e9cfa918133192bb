/*
 * Parses dotted-decimal IPv4 text into four numbers: getAddressAsShortArray splits the text at
 * dots and hands each span to parsePart, which checks its length, digits and range; every failure
 * is a ParseException whose offset points into the text.
 */
package ca.syberia.util;

import java.text.ParseException;

/**
 * IPv4 address helpers.
 */
public final class IP4
{
  private IP4() {}


  /**
   * Parses a dotted-decimal IPv4 address such as "192.168.0.1".
   *
   * @return the four parts, each 0-255
   * @throws ParseException if the text is not four dot-separated decimal numbers 0-255
   */
  public static short[] getAddressAsShortArray(String address) throws ParseException
  {
    if (address == null)
      throw new ParseException("No IP address given", 0);
    short[] result = new short[4];
    int part = 0;
    int start = 0;
    for (int i = 0; i <= address.length(); i++)
    {
      if (i < address.length() && address.charAt(i) != '.')
        continue;
      // Checked before storing, so a fifth part throws instead of overrunning the array.
      if (part == 4)
        throw new ParseException("IP address " + address + " has more than 4 parts", start);
      result[part++] = parsePart(address, start, i);
      start = i + 1;
    }
    if (part != 4)
      throw new ParseException("IP address " + address + " has fewer than 4 parts", address.length());
    return result;
  }


  private static short parsePart(String address, int start, int end) throws ParseException
  {
    // Empty spans, as in "1..2" or a trailing dot, are rejected; the three-digit cap keeps value
    // at most 999 before the range check.
    if (end == start || end - start > 3)
      throw new ParseException("IP address " + address + " has an invalid part at position "
          + (start + 1), start);
    int value = 0;
    for (int i = start; i < end; i++)
    {
      char c = address.charAt(i);
      if (c < '0' || c > '9')
        throw new ParseException("IP address " + address + " has an invalid character '" + c
            + "' at position " + (i + 1), i);
      value = value * 10 + (c - '0');
    }
    if (value > 255)
      throw new ParseException("IP address " + address + " has a part greater than 255 ("
          + value + ")", start);
    // Leading zeros pass, so "010" gives 10.
    return (short)value;
  }
}
