package ca.syberia.field;

/**
 * A literal string.
 */
public final class NmxString extends NmxField
{
  private static final NmxString EMPTY = new NmxString("");

  private final String m_value;


  NmxString(String value)
  {
    m_value = value;
  }


  /**
   * @throws IllegalArgumentException for a null value
   */
  public static NmxString get(String value)
  {
    if (value == null)
      throw new IllegalArgumentException("null literal");
    return value.isEmpty() ? EMPTY : new NmxString(value);
  }


  /**
   * @param language a language tag; literals in this model are plain strings, so it is not kept
   * @param nullAsEmpty when true a null value gives the empty string instead of an exception
   */
  public static NmxString get(String value, String language, boolean nullAsEmpty)
  {
    if (value == null && nullAsEmpty)
      return EMPTY;
    return get(value);
  }


  @Override
  public String getString()
  {
    return m_value;
  }


  @Override
  public boolean isLiteral()
  {
    return true;
  }
}
