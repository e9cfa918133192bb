/*
 * Wraps a number with a kind code that picks its text, its xsd datatype and its conversions. Each
 * factory stores the value twice, as a long and as a double: the integer kinds convert from the
 * long, and the float and double kinds convert from the double.
 */
package ca.syberia.field;

/**
 * A numeric literal that keeps its Java kind (int, long, float or double). The text is the Java
 * text of the value ("5", "5.0", "1.5E10").
 */
public final class NmxNumber extends NmxField
{
  /**
   * The kind codes index DATATYPES, so their order must match it; for example KIND_FLOAT is 2 and
   * picks xsd:float.
   */
  static final int KIND_INT = 0;
  static final int KIND_LONG = 1;
  static final int KIND_FLOAT = 2;
  static final int KIND_DOUBLE = 3;

  private static final String[] DATATYPES = {
    RdfSchema.XSD_NS + "int", RdfSchema.XSD_NS + "long", RdfSchema.XSD_NS + "float", RdfSchema.XSD_NS + "double" };

  private final int m_kind;
  private final long m_long;
  private final double m_double;


  private NmxNumber(int kind, long longValue, double doubleValue)
  {
    m_kind = kind;
    m_long = longValue;
    m_double = doubleValue;
  }


  public static NmxNumber get(int value)
  {
    return new NmxNumber(KIND_INT, value, value);
  }


  public static NmxNumber get(long value)
  {
    return new NmxNumber(KIND_LONG, value, value);
  }


  public static NmxNumber get(float value)
  {
    // The long copy truncates toward zero, so get(2.9f).longValue() gives 2, and NaN gives 0.
    return new NmxNumber(KIND_FLOAT, (long) value, value);
  }


  public static NmxNumber get(double value)
  {
    return new NmxNumber(KIND_DOUBLE, (long) value, value);
  }


  int getKind()
  {
    return m_kind;
  }


  public int intValue()
  {
    // For an integer kind the cast keeps the low 32 bits of the long, so a long of 2^32 + 5 gives
    // 5.
    return isInteger() ? (int) m_long : (int) m_double;
  }


  public long longValue()
  {
    return m_long;
  }


  public float floatValue()
  {
    return isInteger() ? (float) m_long : (float) m_double;
  }


  public double doubleValue()
  {
    return isInteger() ? (double) m_long : m_double;
  }


  /**
   * @return true for the int and long kinds
   */
  public boolean isInteger()
  {
    return m_kind == KIND_INT || m_kind == KIND_LONG;
  }


  public boolean isNumberFloat()
  {
    return m_kind == KIND_FLOAT;
  }


  public boolean isNumberDouble()
  {
    return m_kind == KIND_DOUBLE;
  }


  @Override
  public String getString()
  {
    switch (m_kind)
    {
      case KIND_INT:
      case KIND_LONG:
        return Long.toString(m_long);
      case KIND_FLOAT:
        // The float was widened when stored, so casting back restores it exactly: 0.1f prints
        // "0.1", not the widened double's longer digits.
        return Float.toString((float) m_double);
      default:
        return Double.toString(m_double);
    }
  }


  @Override
  public boolean isLiteral()
  {
    return true;
  }


  @Override
  public boolean isNumber()
  {
    return true;
  }


  @Override
  public String getDatatypeUri()
  {
    return DATATYPES[m_kind];
  }


  /**
   * Numeric order: integral values exactly, others as doubles.
   */
  static int compareValues(NmxNumber a, NmxNumber b)
  {
    // Two integral values compare through the long, which stays exact beyond 2^53, where doubles
    // lose precision.
    if (a.isInteger() && b.isInteger())
      return Long.compare(a.m_long, b.m_long);
    return Double.compare(a.doubleValue(), b.doubleValue());
  }
}
