package ca.syberia.util;

import java.util.Arrays;

/**
 * A map key made of several objects, compared element by element (null elements allowed). The
 * elements must not change while the key is in use.
 */
public final class ArrayHashKey
{
  private final Object[] m_elements;
  private final int m_hash;


  public ArrayHashKey(Object... elements)
  {
    m_elements = elements.clone();
    m_hash = Arrays.hashCode(m_elements);
  }


  @Override
  public boolean equals(Object o)
  {
    return o instanceof ArrayHashKey && Arrays.equals(m_elements, ((ArrayHashKey)o).m_elements);
  }


  @Override
  public int hashCode()
  {
    return m_hash;
  }


  @Override
  public String toString()
  {
    return Arrays.toString(m_elements);
  }
}
