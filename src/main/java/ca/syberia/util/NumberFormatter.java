package ca.syberia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Limits decimal numbers given as text. A number already within the limits comes back as the
 * identical string; leading zeros of the integer part and trailing zeros of the fraction do not
 * count as digits. Text that is not a plain decimal number (e.g. "NaN") comes back unchanged.
 */
public final class NumberFormatter
{
  /** sign, integer digits, fraction digits (without the point). */
  private static final Pattern DECIMAL = Pattern.compile("([+-]?)(\\d*)(?:\\.(\\d*))?");


  private NumberFormatter() {}


  /**
   * Writes a number in exponent notation as a plain decimal with at least one fraction digit:
   * "1.5E2" gives "150.0". Text without an exponent comes back unchanged.
   */
  public static String removeExponent(String number)
  {
    if (number == null || (number.indexOf('E') < 0 && number.indexOf('e') < 0))
      return number;
    String plain;
    try
    {
      plain = new BigDecimal(number.trim()).toPlainString();
    }
    catch (NumberFormatException e)
    {
      return number;
    }
    return plain.indexOf('.') < 0 ? plain + ".0" : plain;
  }


  /**
   * Limits the number of digits of the integer and fraction parts together by dropping fraction
   * digits. If the integer part alone has too many digits, the whole fraction is dropped.
   *
   * @param round whether to round (half up) the last kept digit instead of cutting off
   */
  public static String truncToTotalDigits(String number, int totalDigits, boolean round)
  {
    Matcher m = match(number);
    if (m == null)
      return number;
    int integerDigits = stripLeadingZeros(m.group(2)).length();
    int fractionDigits = significantFraction(m.group(3)).length();
    if (integerDigits + fractionDigits <= totalDigits)
      return number;
    return limitFraction(m, Math.max(0, totalDigits - integerDigits), round);
  }


  /**
   * Limits the number of fraction digits.
   *
   * @param round whether to round (half up) the last kept digit instead of cutting off
   */
  public static String truncToPrecision(String number, int fractionDigits, boolean round)
  {
    Matcher m = match(number);
    if (m == null)
      return number;
    if (significantFraction(m.group(3)).length() <= fractionDigits)
      return number;
    return limitFraction(m, Math.max(0, fractionDigits), round);
  }


  private static Matcher match(String number)
  {
    if (number == null)
      return null;
    Matcher m = DECIMAL.matcher(number);
    if (!m.matches() || (m.group(2).isEmpty() && (m.group(3) == null || m.group(3).isEmpty())))
      return null;
    return m;
  }


  /**
   * @return the number with at most the given count of fraction digits (no point if 0)
   */
  private static String limitFraction(Matcher m, int keep, boolean round)
  {
    String sign = m.group(1);
    String integer = m.group(2);
    String fraction = m.group(3) == null ? "" : m.group(3);
    if (round)
    {
      BigDecimal value = new BigDecimal((integer.isEmpty() ? "0" : integer) + "." + fraction)
          .setScale(keep, RoundingMode.HALF_UP);
      return sign + value.toPlainString();
    }
    return keep == 0 ? sign + integer : sign + integer + "." + fraction.substring(0, keep);
  }


  private static String stripLeadingZeros(String digits)
  {
    int i = 0;
    while (i < digits.length() && digits.charAt(i) == '0')
      i++;
    return digits.substring(i);
  }


  private static String significantFraction(String digits)
  {
    if (digits == null)
      return "";
    int end = digits.length();
    while (end > 0 && digits.charAt(end - 1) == '0')
      end--;
    return digits.substring(0, end);
  }
}
