package ca.syberia.field;

/**
 * A plain resource: an absolute URI or a relative name held as text.
 */
final class NmxResource extends NmxField
{
  private final String m_uri;


  NmxResource(String uri)
  {
    if (uri == null)
      throw new IllegalArgumentException("null uri");
    m_uri = uri;
  }


  @Override
  public String getString()
  {
    return m_uri;
  }
}
