package ca.syberia.field;

/**
 * A field with an entry index, built by NmxFieldFactory.makeIndexed or parsed from indexed text.
 * <p>
 * Style 0 (resource) writes "<base>#_<n>". Style 1 (literal label) writes "<base> <n>" and is a
 * literal; its datatype is LABEL_DATATYPE so a typed-literal reader can rebuild it with
 * NmxFieldFactory.loadLiteral(text, datatype). A literal base always gives style 1.
 */
public final class AlgorithmToken extends NmxField
{
  static final int STYLE_RESOURCE = 0;
  static final int STYLE_LITERAL = 1;
  static final String LABEL_DATATYPE = PredefinedTokens.TYPES_NS + "IndexedLabel";

  private final NmxField m_base;
  private final int m_index;
  private final int m_style;
  private final String m_string;


  AlgorithmToken(NmxField base, int index, int style)
  {
    m_base = base;
    m_index = index;
    m_style = (style == STYLE_LITERAL || base.isLiteral()) ? STYLE_LITERAL : STYLE_RESOURCE;
    m_string = m_style == STYLE_LITERAL
      ? base.getString() + " " + index
      : base.getString() + NmxFieldHelper.INDEX_SEPARATOR + index;
  }


  NmxField getBase()
  {
    return m_base;
  }


  int getStyle()
  {
    return m_style;
  }


  @Override
  public String getString()
  {
    return m_string;
  }


  @Override
  public boolean isLiteral()
  {
    return m_style == STYLE_LITERAL;
  }


  @Override
  public boolean isIndexed()
  {
    return true;
  }


  @Override
  public int getIndex()
  {
    return m_index;
  }


  @Override
  public boolean isComplete()
  {
    return isLiteral() || m_base.isComplete();
  }


  @Override
  public NmxField[] unprefix()
  {
    if (isLiteral())
      return null;
    NmxField[] parts = m_base.unprefix();
    if (parts == null)
      return null;
    return new NmxField[] { parts[0], new AlgorithmToken(parts[1], m_index, m_style) };
  }


  @Override
  public String getDatatypeUri()
  {
    return isLiteral() ? LABEL_DATATYPE : null;
  }
}
