/*
 * Stores an rdf:_n predicate as its position alone and rebuilds its text as PREFIX plus n on
 * demand. NmxFieldFactory.loadResource creates one only for n of 1 or more, the same rule the
 * constructor enforces.
 */
package ca.syberia.field;

/**
 * An rdf:_n container-membership predicate, naming the n-th ordered part. Its index is n.
 */
public final class RdfSequenceToken extends NmxField
{
  static final String PREFIX = RdfSchema.RDF_NS + "_";

  private final int m_position;


  RdfSequenceToken(int position)
  {
    // Zero and negative positions are rejected.
    if (position < 1)
      throw new IllegalArgumentException("rdf:_n needs n >= 1: " + position);
    m_position = position;
  }


  @Override
  public String getString()
  {
    return PREFIX + m_position;
  }


  @Override
  public boolean isIndexed()
  {
    return true;
  }


  @Override
  public int getIndex()
  {
    return m_position;
  }


  @Override
  public boolean isComplete()
  {
    return true;
  }


  @Override
  public NmxField[] unprefix()
  {
    return null;
  }
}
