/*
 * A boolean literal whose two constants are its only instances, so fields can be matched by
 * identity, as BinaryRdfFieldLoader does when it reads them back.
 */
package ca.syberia.field;

/**
 * A boolean literal, text "true" or "false". Only the two constants exist.
 */
public final class NmxBoolean extends NmxField
{
  /**
   * The constructor is private, so get maps every primitive to one of these constants.
   */
  public static final NmxBoolean TRUE = new NmxBoolean(true);
  public static final NmxBoolean FALSE = new NmxBoolean(false);

  /**
   * The XML Schema boolean datatype marks these fields as typed literals.
   */
  static final String DATATYPE = RdfSchema.XSD_NS + "boolean";

  private final boolean m_value;


  private NmxBoolean(boolean value)
  {
    m_value = value;
  }


  public static NmxBoolean get(boolean value)
  {
    return value ? TRUE : FALSE;
  }


  public boolean is()
  {
    return m_value;
  }


  public boolean booleanValue()
  {
    return m_value;
  }


  @Override
  public String getString()
  {
    return m_value ? "true" : "false";
  }


  @Override
  public boolean isLiteral()
  {
    return true;
  }


  @Override
  public boolean isBoolean()
  {
    return true;
  }


  @Override
  public String getDatatypeUri()
  {
    return DATATYPE;
  }
}
