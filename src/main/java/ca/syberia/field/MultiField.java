package ca.syberia.field;

/**
 * A URI made of several fields joined by '/'. {InstrumentId, relative} is an instrument-qualified
 * resource; a MultiField not starting with an InstrumentId should be absolute.
 */
public final class MultiField extends NmxField
{
  private final NmxField[] m_fields;
  private final String m_string;


  private MultiField(NmxField[] fields)
  {
    m_fields = fields;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fields.length; i++)
    {
      if (i > 0)
        sb.append('/');
      sb.append(fields[i].getString());
    }
    m_string = sb.toString();
  }


  /**
   * @throws IllegalArgumentException for an empty array or a null element
   */
  public static MultiField get(NmxField[] fields)
  {
    if (fields == null || fields.length == 0)
      throw new IllegalArgumentException("MultiField needs at least one field");
    for (NmxField f : fields)
    {
      if (f == null)
        throw new IllegalArgumentException("null field in MultiField");
    }
    return new MultiField(fields.clone());
  }


  public NmxField[] getFields()
  {
    return m_fields.clone();
  }


  @Override
  public String getString()
  {
    return m_string;
  }


  @Override
  public NmxField[] unprefix()
  {
    if (m_fields.length >= 2 && m_fields[0] instanceof InstrumentId)
    {
      NmxField rest;
      if (m_fields.length == 2)
        rest = m_fields[1];
      else
      {
        NmxField[] tail = new NmxField[m_fields.length - 1];
        System.arraycopy(m_fields, 1, tail, 0, tail.length);
        rest = new MultiField(tail);
      }
      return new NmxField[] { m_fields[0], rest };
    }
    return super.unprefix();
  }
}
