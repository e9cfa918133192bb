package ca.syberia.rdf.schema;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

/**
 * The label of a resource: a literal text (rdfs:label), or a reference to a resource whose
 * rdf:value is the text.
 */
public class Label
{
  private final NmxField m_label;
  private final boolean m_isReference;


  public Label(String label)
  {
    this(label == null ? null : NmxFieldFactory.loadLiteral(label), false);
  }


  public Label(NmxField label)
  {
    this(label, false);
  }


  /**
   * @param isReference true when the label is a resource holding the text as its value
   */
  public Label(NmxField label, boolean isReference)
  {
    m_label = label;
    m_isReference = isReference;
  }


  /**
   * @return the literal label or the referenced resource; may be null
   */
  public NmxField get()
  {
    return m_label;
  }


  public boolean isReference()
  {
    return m_isReference;
  }


  /**
   * @param prefix the model's instrument prefix, given to a relative subject or reference; may be
   *   null
   * @return the label triple of the subject: rdfs:label with a literal, or a label reference
   */
  public Triple getTriple(NmxField prefix, NmxField subject)
  {
    if (m_isReference)
      return TripleFactory.triple(prefixed(prefix, subject), PredefinedTokens.NMX_TERMS_LABEL_REFERENCE,
                                  prefixed(prefix, m_label), false);
    return TripleFactory.triple(prefixed(prefix, subject), RdfSchema.RDF_LABEL, m_label, true);
  }


  private static NmxField prefixed(NmxField prefix, NmxField field)
  {
    if (!(prefix instanceof InstrumentId) || field.isLiteral() || field.isComplete())
      return field;
    return NmxFieldFactory.makePrefixedField((InstrumentId) prefix, field);
  }


  /**
   * @return the label text (for a reference, the referenced resource when its text is unknown)
   */
  @Override
  public String toString()
  {
    return m_label == null ? "" : m_label.getString();
  }


  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Label))
      return false;
    Label other = (Label) o;
    return m_isReference == other.m_isReference
      && (m_label == null ? other.m_label == null : m_label.equals(other.m_label));
  }


  @Override
  public int hashCode()
  {
    return (m_label == null ? 0 : m_label.hashCode()) * 2 + (m_isReference ? 1 : 0);
  }
}
